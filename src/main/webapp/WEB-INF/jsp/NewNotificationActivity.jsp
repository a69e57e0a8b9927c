<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, com.talrarex.util.*" %>
<%! static String h(Object o) { return o == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeXml10(String.valueOf(o)); } %>
<%
    NotificationInfo n = (NotificationInfo) request.getAttribute("notificationInfo");
    List<NotificationActivityInfo> notificationActivities = (List<NotificationActivityInfo>) request.getAttribute("alNotificationActivityInfo");
    List<String[]> activities = (List<String[]>) request.getAttribute("activities");
%>
<html>
<head><title>Notification activities</title></head>
<body>
<h1>Notification activities</h1>
<% if (n != null) { %>
<p>Notification <%= h(n.getM_sNotificationDefId()) %>: <%= h(n.getM_sNotificationDefName()) %>, process <%= h(request.getAttribute("procTypeId")) %></p>
<% } %>
<table id="notificationActivities">
<tr><th>Id</th><th>Activity</th><th>Name</th></tr>
<% if (notificationActivities != null) for (NotificationActivityInfo a : notificationActivities) { %>
<tr><td><%= h(a.getM_sNotificationProcActDefId()) %></td><td><%= h(a.getM_sNotificationActivityId()) %></td><td><%= h(a.getM_sNotificationActivityName()) %></td></tr>
<% } %>
</table>
<h2>Activities of the process</h2>
<ul id="activities">
<% if (activities != null) for (String[] a : activities) { %>
<li><%= h(a[0]) %>: <%= h(a[1]) %></li>
<% } %>
</ul>
</body>
</html>
