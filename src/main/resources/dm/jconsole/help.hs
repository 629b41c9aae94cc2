<?xml version='1.0' encoding='ISO-8859-1' ?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- The console's help set, found by DmHelp from the help package name "dm.jconsole". -->
<helpset version="2.0">
  <title>JConsole Help</title>
  <maps>
    <homeID>com.dm.ui.DmDefaultConsoleNode</homeID>
    <mapref location="map.jhm"/>
  </maps>
</helpset>
