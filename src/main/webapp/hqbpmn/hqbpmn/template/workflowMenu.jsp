<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>工作流管理</title></head>
<body>
<h1>工作流管理</h1>
</body>
</html>
