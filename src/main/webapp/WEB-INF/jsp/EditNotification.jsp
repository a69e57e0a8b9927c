<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, com.talrarex.util.*" %>
<%! static String h(Object o) { return o == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeXml10(String.valueOf(o)); } %>
<%
    NotificationInfo n = (NotificationInfo) request.getAttribute("notificationInfo");
    List<NotificationRecipientInfo> recipients = (List<NotificationRecipientInfo>) request.getAttribute("alNotificationRecipientInfo");
    List<NotificationActivityInfo> notificationActivities = (List<NotificationActivityInfo>) request.getAttribute("alNotificationActivityInfo");
    List<String[]> activities = (List<String[]>) request.getAttribute("activities");
    List<ActivityVariable> variables = (List<ActivityVariable>) request.getAttribute("variables");
%>
<html>
<head><title>Edit notification</title></head>
<body>
<h1>Edit notification</h1>
<% if (n != null) { %>
<table id="notification">
<tr><th>Id</th><td><%= h(n.getM_sNotificationDefId()) %></td></tr>
<tr><th>Name</th><td><%= h(n.getM_sNotificationDefName()) %></td></tr>
<tr><th>Subject</th><td><%= h(n.getM_sNotificationDefSubject()) %></td></tr>
<tr><th>Template</th><td><%= h(n.getM_sNotificationDefTemplatePath()) %></td></tr>
<tr><th>Condition</th><td><%= h(n.getM_sNotificationDefConditionVarName()) %> <%= h(n.getM_sNotificationDefConditionType()) %> <%= h(n.getM_sNotificationDefConditionVal()) %></td></tr>
<tr><th>Performer is a recipient</th><td><%= h(n.getM_sNotificationDefRecipientPerformer()) %></td></tr>
<tr><th>Process</th><td><%= h(request.getAttribute("procTypeId")) %></td></tr>
</table>
<% } %>
<h2>Recipients</h2>
<table id="recipients">
<tr><th>Id</th><th>Type</th><th>Recipient</th><th>Excluded</th></tr>
<% if (recipients != null) for (NotificationRecipientInfo r : recipients) { %>
<tr><td><%= h(r.getM_sNotificationRecipientId()) %></td><td><%= h(r.getM_sNotificationRecipientType()) %></td><td><%= h(r.getM_sNotificationRecipient()) %></td><td><%= h(r.getM_sNotificationRecipientExcluded()) %></td></tr>
<% } %>
</table>
<h2>Activities</h2>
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
<h2>Variables of the process</h2>
<ul id="variables">
<% if (variables != null) for (ActivityVariable v : variables) { %>
<li><%= h(v.getM_sVariableViewName()) %></li>
<% } %>
</ul>
</body>
</html>
