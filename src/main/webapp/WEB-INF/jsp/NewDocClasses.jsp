<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="java.util.List, com.valdador.pwfl.archive.DocumentClass, org.springframework.web.util.HtmlUtils" %>
<%-- The forward showNewDocClasses of AddDocClass: the outcome message and the document classes. --%>
<html>
<head><title>Klasy dokumentów</title></head>
<body>
<% if (request.getAttribute("message") != null) { %>
<p class="<%= request.getAttribute("messageType") %>"><%= HtmlUtils.htmlEscape((String) request.getAttribute("message"), "UTF-8") %></p>
<% } %>
<% if (request.getAttribute("errorMessage") != null) { %>
<p class="<%= request.getAttribute("messageType") %>"><%= HtmlUtils.htmlEscape((String) request.getAttribute("errorMessage"), "UTF-8") %></p>
<% } %>
<table>
<tr><th>Id</th><th>Nazwa</th><th>Opis</th><th>Katalog</th></tr>
<% List<DocumentClass> classes = (List<DocumentClass>) request.getAttribute("alDocClasses");
   for (DocumentClass dc : classes) { %>
<tr><td><%= dc.getId() %></td><td><%= HtmlUtils.htmlEscape(dc.getName(), "UTF-8") %></td><td><%= dc.getDescription() == null ? "" : HtmlUtils.htmlEscape(dc.getDescription(), "UTF-8") %></td><td><%= dc.getDirectory() == null ? "" : HtmlUtils.htmlEscape(dc.getDirectory().getPath(), "UTF-8") %></td></tr>
<% } %>
</table>
</body>
</html>
