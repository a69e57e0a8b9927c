/*
 * Builds the ordered list of top menu tabs for one user. getMenuItems opens one database
 * connection, which every rights check shares, and asks a helper for each tab whether it should
 * appear. Each helper returns a MenuData with path, label and order, or null when the user may not
 * see the tab. The "admin" user skips rights checks. The tasks and reports tabs also appear when
 * the user has assigned activities or reports. The operation-panel tab depends on the user's
 * settings and panels.
 */
package com.talrarex.util.menuitem;

import com.talrarex.database.DBManagement;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.util.Authorization;
import com.talrarex.util.MenuData;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuTabFactory {

    public static Logger log = LoggerFactory.getLogger(MenuTabFactory.class);

    /**
     * Entries are added in ascending order values from 0 to 100, and tabs the user may not see are
     * added as null, so callers must skip null elements. If a SQLException occurs, it is logged
     * and the entries built before it are returned.
     */
    public static List<MenuData> getMenuItems (String username) {
        List<MenuData> alMenuItems = new ArrayList<MenuData>();
        // Only the user named exactly "admin" gets forceShow true, so every tab that is added
        // appears without a rights check; the optional tabs still depend on the system properties
        // below.
        boolean isAdmin = "admin".equals(username);
        MenuTabCache.clear(username);
        Connection con = null;                
        
        try {
            // This one connection serves every Authorization.checkRight call below and is closed
            // in the finally block even when a check throws.
            con = DBUtils.connectToDB();
                //sprawdzenie czy użytkownik posiada panel operacyjny
            
                if (showOperationPanel(username)) {
                    // The five-argument overload forces the tab to show, so once
                    // showOperationPanel agrees, no right is checked.
                    alMenuItems.add(getMenuData(username, null, "/ShowOperationPanelElementsView.do", MessageHelper.getMessage("Panel_uzytkownika"), 0));
                }                                
                alMenuItems.add(getMenuData(username, "System.Admin", "/Admin.do", MessageHelper.getMessage("Administracja"), 10, con, isAdmin));
                alMenuItems.add(getTasksMenuData(username, 20, con, isAdmin));
                alMenuItems.add(getMenuData(username, "System.Workflow.Processes.create", "/ViewProcessesToStart.do", MessageHelper.getMessage("Utworz_proces"), 30, con, isAdmin));
                alMenuItems.add(getMenuData(username, "System.Archive", "/ShowArchiveViews.do", MessageHelper.getMessage("Archiwum"), 40, con, isAdmin));                
                // With OPTIONAL_VIEWS_RIGHT on, the views tab needs the System.Views right;
                // otherwise every user sees it.
                if(SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
                    alMenuItems.add(getMenuData(username, "System.Views", "/ShowUserViews.do", MessageHelper.getMessage("Widoki"), 50, con, isAdmin));
                } else {
                    alMenuItems.add(getMenuData(username, null, "/ShowUserViews.do", MessageHelper.getMessage("Widoki"), 50));
                }                                
                alMenuItems.add(getReportsMenuData(username, 60, con, isAdmin));
                // When SHOW_CALENDAR_CART is off, the calendar tab is left out entirely rather
                // than added as null.
                if(SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
                    alMenuItems.add(getMenuData(username, "System.Workflow.Calendar", "/ShowCalendar.do", MessageHelper.getMessage("Kalendarz"), 70, con, isAdmin));
                }                
                alMenuItems.add(getMenuData(username, "System.Workflow.Processes.view", "/UseUserSearchViewVariables.do", MessageHelper.getMessage("Wyszukiwanie"), 80, con, isAdmin));
                alMenuItems.add(getMenuData(username, "System.Workflow.Processes.stats", "/StatsForm.do", MessageHelper.getMessage("Statystyki"), 90, con, isAdmin));
                
                // moduly
                alMenuItems.add(getMenuData(username, "system.plugins", "/Plugins.do", MessageHelper.getMessage("Moduly"), 100, con, isAdmin));                
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            DBUtils.closeConnection(con);
        }
        return alMenuItems;
    }
    
    /**
     * True when the user's DEFAULT_VIEW setting is "operationPanel"; otherwise true only if the
     * user has a first operation panel and that panel has at least one view. For example, no
     * default view plus a panel with zero views gives false.
     */
    private static boolean showOperationPanel(String username) {
        OperationPanelTable firstUserOpPanel =  OperationPanelMethods.getFirstOperationPanelForUser(username);
        String defaultUserView = (String)ServiceFactory.getUserSettingsService().getSettings(username).get(UserSettingsService.UserSetting.DEFAULT_VIEW.getName());
        boolean panelAsDefaultView = "operationPanel".equals(defaultUserView);
        if (panelAsDefaultView) {
            return true;
        }
        return firstUserOpPanel == null ? false : OperationPanelView.GetAllOperationPanelView(null, firstUserOpPanel.getId().toString()).size() > 0;
    }
    
    private static MenuData getMenuData(String username, String rights, String path, String name, int order) throws SQLException {
        return getMenuData(username, rights, path, name, order, null, true);
    }
    
    /**
     * A tab appears when forceShow is true, or when rights is non-blank and checkRight returns 0
     * or 1; any other result, or a blank rights name, yields null.
     */
    private static MenuData getMenuData(String username, String rights, String path, String name, int order, Connection connection, boolean forceShow) throws SQLException {
        if(forceShow) {
            return new MenuData(path, name, order);
        } else {
            boolean hasRights = false;
            if (StringUtils.isNotBlank(rights)) {
                int iRes = Authorization.checkRight(connection, rights, username, false, false);
                hasRights = iRes == 1 || iRes == 0;
            }
            if(hasRights) {
                return new MenuData(path, name, order);
            }
        }
        return null;
    }
    
    /**
     * Shows the tasks tab when getMenuData grants it, and otherwise still shows it if the user has
     * at least one assigned activity, so a user without System.Workflow.Tasks can reach assigned
     * work.
     */
    private static MenuData getTasksMenuData(String username, int order, Connection connection, boolean forceShow) throws SQLException {
        String rights = "System.Workflow.Tasks";
        String path = "/ShowWorkListAction.do";
        String message = MessageHelper.getMessage("Zadania");
        MenuData taskMenuData = getMenuData(username, rights, path, message, order, connection, forceShow);
        if(taskMenuData != null) {
            return taskMenuData;
        } else {
            if(userHasAssignedActivities(username)) {
                return new MenuData(path, message, order);
            }
        }
        return null;
    }
    
    private static boolean userHasAssignedActivities(String username) {
        return !ActivityMisc.checkActivitiesAssignedToUser(username).isEmpty();
    }
    
    /**
     * Uses the same fallback as the tasks tab, but tests whether the user has any public or
     * private report instead of assigned activities.
     */
    private static MenuData getReportsMenuData(String username, int order, Connection connection, boolean forceShow) throws SQLException {
        String rights = "System.Reports";
        String path = "/ShowReports.do";
        String message = MessageHelper.getMessage("Raporty");
        MenuData reportsMenuData = getMenuData(username, rights, path, message, order, connection, forceShow);
        if (reportsMenuData != null) {
            return reportsMenuData;
        } else {
            if(userHasReports(username)) {
                return new MenuData(path, message, order);
            }
        }
        return null;
    }
    
    private static boolean userHasReports(String username) {
        DBManagement dbm = new DBManagement();
        // Both report types are queried on every call, even when the public list alone already
        // decides the result.
        ArrayList alReports = dbm.GetAllReportsForUserWithType(username, "public");
        ArrayList alPrivReports = dbm.GetAllReportsForUserWithType(username, "private");
        return alReports.size() > 0 || alPrivReports.size() > 0;
    }
	
}
