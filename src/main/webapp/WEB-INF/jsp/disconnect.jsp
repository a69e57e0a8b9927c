<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>Disconnected</title></head>
<body>
<h1>Disconnected</h1>
<p>The session has ended or no user is logged in. Log in again.</p>
</body>
</html>
