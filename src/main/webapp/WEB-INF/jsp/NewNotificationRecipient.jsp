<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, com.talrarex.util.*" %>
<%! static String h(Object o) { return o == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeXml10(String.valueOf(o)); } %>
<%
    NotificationInfo n = (NotificationInfo) request.getAttribute("notificationInfo");
    List<NotificationRecipientInfo> recipients = (List<NotificationRecipientInfo>) request.getAttribute("alNotificationRecipientInfo");
    List<ActivityVariable> variables = (List<ActivityVariable>) request.getAttribute("variables");
%>
<html>
<head><title>Notification recipients</title></head>
<body>
<h1>Notification recipients</h1>
<% if (n != null) { %>
<p>Notification <%= h(n.getM_sNotificationDefId()) %>: <%= h(n.getM_sNotificationDefName()) %>, process <%= h(request.getAttribute("procTypeId")) %></p>
<% } %>
<table id="recipients">
<tr><th>Id</th><th>Type</th><th>Recipient</th><th>Excluded</th></tr>
<% if (recipients != null) for (NotificationRecipientInfo r : recipients) { %>
<tr><td><%= h(r.getM_sNotificationRecipientId()) %></td><td><%= h(r.getM_sNotificationRecipientType()) %></td><td><%= h(r.getM_sNotificationRecipient()) %></td><td><%= h(r.getM_sNotificationRecipientExcluded()) %></td></tr>
<% } %>
</table>
<h2>Variables of the process</h2>
<ul id="variables">
<% if (variables != null) for (ActivityVariable v : variables) { %>
<li><%= h(v.getM_sVariableViewName()) %></li>
<% } %>
</ul>
</body>
</html>
