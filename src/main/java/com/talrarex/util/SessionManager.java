/*
 * Tracks live HTTP sessions in two registries. One is a servlet-context map from session id to
 * session, created lazily and filled by onCreate. The other is a static multimap from username to
 * session ids, filled by registrateUser once the session carries a "username" attribute. onDestroy
 * removes a session from both. Invalidation methods use the multimap to find a user's session ids
 * and the context map to reach the live sessions. The single-session setting and the license
 * session limit decide whether sessions are invalidated without force.
 */
package com.talrarex.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.util.GlobalParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Logger;

/**
 * Zarządzanie sesjami użytkowników w PlusWorkflow
 * 
 */
public class SessionManager {
	/** Logger */
    private static final Logger log = Logger.getLogger(SessionManager.class);
    
    /** Mapa skojarzeń użytkownik <-&gt; identyfikatory sesji */
    private static Multimap<String, String> activeUserSession = Multimaps.synchronizedListMultimap(ArrayListMultimap
            .<String, String> create());
    
    /** Odbiera powiadomienie o utworzeniu nowej sesji użytkownika */
    public static void onCreate(HttpSessionEvent event) {
        // Every new session is recorded by id before any user is known.
        HttpSession session = event.getSession();
        Map<String, HttpSession> activeUsers = getActiveUsers();
        activeUsers.put(session.getId(), session);
        log.info("Stworzylem sesje uzytkownika o id: " + session.getId());
        
    }
    
    /**
     * Odbiera powiadomienie o usunięciu sesji użytkownika
     */
    public static void onDestroy(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        Map<String, HttpSession> activeUsers = getActiveUsers();
        // The multimap entry is dropped only if the session was still in the context map and
        // carries a username.
        HttpSession destroyedSession = activeUsers.remove(session.getId());
        
        String username = (String) session.getAttribute("username");
        if (username != null && destroyedSession != null) {
            activeUserSession.remove(username, session.getId());
        }
        log.info("Usunąłem sesje uzytkownika o id: " + session.getId());
    }
    
    /**
     * Rejestruje użytkownika powiązanego z daną sesją
     * 
     * @param session
     */
    public static void registrateUser(HttpSession session) {
    	String username = (String) session.getAttribute("username");
    	String sessionId = session.getId();

    	boolean singleSessionEnabled = SystemProperties.getBoolean(
    			DefinedSystemParameter.SINGLE_SESSION);

    	// With single-session on, registering a new session for a user who already has others
    	// invalidates those others first. The current session is spared because its id is not yet
    	// listed.
    	if (singleSessionEnabled && activeUserSession.containsKey(username) && 
    			!activeUserSession.get(username).contains(sessionId)) {
    		invalidateSession(username, false);
    	}

        activeUserSession.put(username, sessionId);
        log.info("Skojarzono użytkownika z sesją: " + username + "@" + sessionId);
    }
    
    /** 
     * Invaliduje sesję podanego użytkownika. 
     * Mechanizm ten jest używany w szczególności do wylogowywania z systemu.
     * 
     * @throws IllegalArgumentException gdy dany użytkownik nie ma przypisanej żadnej sesji
     */
    public static void invalidateSession(ServletContext servletContext, String username) {
        // Multimap.get returns an empty collection, never null, for an unknown user, so this check
        // catches both cases.
        if (activeUserSession.get(username).isEmpty()) {
            throw new IllegalArgumentException("Podany uzytkownik nie zostal zarejestrowany w sesji");
        }
        
        invalidateSession(username, true);
    }
    
    /**
     * Invaliduje sesje podanego użytkownika.
     * 
     * @param userName
     * @param force invaliduje sesje niezależnie od ustawień pojedynczej sesji i limitu sesji
     */
    public static void invalidateSession(String userName, boolean force) {
    	// get returns a live view. It is copied before iterating because the loop removes ids from
    	// the same multimap.
    	Collection<String> userSessionsList = activeUserSession.get(userName);
        if (userSessionsList == null || userSessionsList.isEmpty()) return;
        
        boolean singleSessionEnabled = SystemProperties.getBoolean(
    			DefinedSystemParameter.SINGLE_SESSION);
        
        boolean isSessionsCountLimited = LicenseVerificator.shouldCheckSessionsCount();
        
        // Reversed, so the most recently registered sessions are invalidated first.
        for (String sessionId : Lists.reverse(new ArrayList<String>(userSessionsList))) {
            HttpSession usersession = getActiveUsers().get(sessionId);
            
            // Ids with no live session in the context map are skipped and stay in the multimap.
            if (usersession == null) {
                continue;
            }
            
            // Without force, sessions are invalidated only when single-session or the license
            // session limit applies. Otherwise nothing happens.
            if (force || singleSessionEnabled || isSessionsCountLimited) {
                usersession.invalidate();
                activeUserSession.remove(userName, usersession.getId());
            }
        }

    }
    
    /**
     * Zwraca mapę wszystkich aktualnie trwających sesji
     */
    @SuppressWarnings("unchecked")
    private static synchronized Map<String, HttpSession> getActiveUsers() {
        // Synchronized so that two first callers cannot each create and store a separate map.
        ServletContext servletContext = GlobalParams.getServletContext();
        Map<String, HttpSession> activeUsers = (Map<String, HttpSession>) servletContext.getAttribute("activeUsers");
        
        if (activeUsers == null) {
            activeUsers = new ConcurrentHashMap<String, HttpSession>();
            servletContext.setAttribute("activeUsers", activeUsers);
        }
        return activeUsers;
    }
    
    /**
     * Sprawdza, czy podany użytkownik jest zalogowany w systemie
     * @param user to check
     * @return true, jeśli jest zalogowany
     */
    public static boolean isLoggedIn(String user) {
    	return activeUserSession.containsKey(user);
    }
    
    public static void invalidateAllSessions(ServletContext servletContext) {
        // Invalidates every session in the context map, keyed by session id.
        getActiveUsers().forEach((key, value) -> {
            value.invalidate();
            activeUserSession.remove(key, value);
        });
    }

    public static Set<String> getLoggedUsers() {
        // Returns the multimap's live key view, not a copy, so it changes as users register and
        // sessions end.
        return activeUserSession.keySet();
    }
}
