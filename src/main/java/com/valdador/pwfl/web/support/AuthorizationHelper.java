/*
 * Gates process reads: the Callable runs only when a UserContext is active and that user may view
 * the process's history, and its result is returned with 200 OK. Otherwise the answer is 401 with
 * an empty body, and the Callable never runs.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationHelper {
	
    @Autowired
    private CheckProcessAccess checkProcessAccess;

	@SneakyThrows
	public <T> ResponseEntity<T> ensureProcessAccess(String processId, Callable<T> callable) {
        if (UserContext.isActive() && 
        		checkProcessAccess.canUserViewProcessHistory(UserContext.current().getUser().getUserName(), processId, null)) {
			return new ResponseEntity<T>(callable.call(), HttpStatus.OK);
        } else {
        	return new ResponseEntity<T>(HttpStatus.UNAUTHORIZED);
        }
	}

}
