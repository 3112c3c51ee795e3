<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>上传报表</title></head>
<body>
	<div><%= request.getAttribute("msg") == null ? "" : request.getAttribute("msg") %></div>
	<form action="upload" method="post" enctype="multipart/form-data">
		<input type="file" name="file1"/><br/>
		<input type="file" name="file2"/><br/>
		<input type="submit" value="上传"/>
	</form>
</body>
</html>
