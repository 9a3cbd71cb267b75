<%@ page contentType="text/html" %><%@ taglib uri="/WEB-INF/template.tld" prefix="template" %>
<html><body>
<h1>Order of <template:variable name="user"/></h1>
<table>
<template:iterator name="rows"><tr><td><template:variable name="name"/></td><td><template:variable name="quantity"/></td><td><template:variable name="amount"/></td></tr>
</template:iterator></table>
<p><template:variable name="items"/> items, <template:variable name="pieces"/> pieces, total <template:variable name="total"/></p>
</body></html>
