// The workbench page: lists the installed applications through window.workbench and launches the
// one tapped, checks for updates and installs those offered, and signs out; container events
// arrive through cuemeworkbench.internal_onEvent.
var cuemeworkbench = window.cuemeworkbench || {};

cuemeworkbench.internal_onEvent = function (name, data) {
  var message = document.getElementById("message");
  if (name === "updatesAvailable") {
    // performUpdates uninstalls every installed application it is not given: the installed ones
    // are kept beside those offered
    var apps = JSON.parse(window.workbench.getApplications() || "[]").concat(data);
    window.workbench.performUpdates(apps.map(function (app) { return app.name; }).join(","));
  } else if (name === "noUpdatesAvailable" || name === "updateComplete") {
    message.textContent = name + (data && data.status ? ": " + data.status : "");
    cuemeworkbench.showApplications();
  } else if (data && data.message) {
    message.textContent = name + ": " + data.message;
  }
};

cuemeworkbench.showApplications = function () {
  var list = document.getElementById("apps");
  var apps = JSON.parse(window.workbench.getApplications() || "[]");
  list.innerHTML = "";
  apps.forEach(function (app) {
    if (app.name === "WorkbenchApplication") {
      return;
    }
    var item = document.createElement("li");
    item.textContent = app.name + " " + app.version;
    item.onclick = function () {
      window.workbench.launchApplication(app.name, "");
    };
    list.appendChild(item);
  });
};

window.addEventListener("load", function () {
  cuemeworkbench.showApplications();
  window.workbench.stopSplash();
});
