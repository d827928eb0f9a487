<%-- An example page of the HTML commons tag library: an application page with one configuration property. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://ralnoro.com/commons/html" prefix="hc" %>
<hc:application applicationName="Scenario Manager" applicationId="scenario.manager" jsViewClass="sas.example.Main">
  <hc:configProperty name="sas.example" value="example" quote="true"/>
  <p>Scenarios: <a href="../SASRiskScenarioManager/rest/scenarios">../SASRiskScenarioManager/rest/scenarios</a></p>
</hc:application>
