/*
 * Exposes REST endpoints under /processes for reading a process's history and context, creating a
 * process, and listing the process types the logged-in user may use. The history and context reads
 * go through AuthorizationHelper, which runs the service call only after the access check passes
 * and otherwise answers 401 with no body. Creation and type listing take the user from the session
 * instead of from the request.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;
import com.valdador.pwfl.web.support.AuthorizationHelper;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/processes")
public class ProcessController {

	@Autowired
	private AuthorizationHelper authorizationHelper;
	
    @Autowired
    private HistoryService historyService;

    @Autowired
    private ProcessService processService;
	
    /**
     * GET /processes/{processId}/history; the lambda defers historyService.getForProcess until
     * AuthorizationHelper has confirmed that the current user may view this process.
     */
    @SuppressWarnings("unchecked")
	@RequestMapping(value = "{processId}/history", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<List<HistoryDto>> get(@PathVariable final String processId) {
    	return authorizationHelper.ensureProcessAccess(processId, () -> historyService.getForProcess(processId));
    }

    @SuppressWarnings("unchecked")
	@RequestMapping(value = "/create", method = RequestMethod.POST)
    @ResponseBody
    public CreateProcessResult create(@RequestBody ProcessBuilderDefinition definition) {
    	// Overwrites any creator name and password sent in the request body with the session's
    	// credentials, so a client cannot create a process as another user.
    	definition.setCreator(SessionUtils.getLoggedUserName());
    	definition.setCreatorPassword(SessionUtils.getLoggedUserPassword()); 
		return processService.createProcessWithResult(definition);
    }
    
    /**
     * GET /processes/types returns only the process types that ProcessService allows for the
     * session user's name.
     */
    @RequestMapping(value = "/types", method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessType> getTypes() {
		return processService.getProcessTypesForUser(SessionUtils.getLoggedUserName());
    }    
    
	/**
	 * No HTTP method is set, so this mapping accepts any method; processId comes from a query
	 * parameter rather than the path and goes through the same access check as the history
	 * endpoint.
	 */
	@RequestMapping("/context")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> getContext(@RequestParam String processId) {
    	return authorizationHelper.ensureProcessAccess(processId, () -> processService.getProcessContext(processId));
	}    
}
