package com.valdador.pwfl.administration.substitution;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

/** Services on substitutions (the finder's queries are in SubstitutionFinder). */
@Service("substitutionService")
public class SubstitutionService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ProcessService processService;

    /**
     * The active users substituting the user now in the process: by substitutions without a process or of the
     * process's definition, and without a role or of the given role.
     */
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<User> getSubstituteUsersForProcess(String userName, String processId, Role role) {
        Process process = processService.getProcess(processId, "processDefinition");
        long now = System.currentTimeMillis();
        return sessionFactory.getCurrentSession().createQuery("select distinct s.substitute from Substitution s "
                + "where s.substituted.userName = :userName and s.substitute.active = true "
                + "and s.lStartDate <= :now and (s.lFinishDate is null or s.lFinishDate >= :now) "
                + "and (s.processDefId is null or s.processDefId = '' or s.processDefId = :processDefId) "
                + "and (s.role is null or s.role = :role)")
                .setParameter("userName", userName).setParameter("now", now)
                .setParameter("processDefId", process.getProcessDefinition().getProcessDefinitionId())
                .setParameter("role", role).list();
    }
}
