/* The cueme script x-html injects into each app page: window.cueme, over the native
   window.cuemeBridge of the page's CuemeWebView. */
(function () {
  if (window.cueme && window.cueme.internal) {
    return;
  }
  var bridge = window.cuemeBridge;
  var listeners = {};
  var text = function (value) {
    return value === undefined || value === null ? null
        : (typeof value === "string" ? value : JSON.stringify(value));
  };
  var cueme = window.cueme = {
    initData: null,
    raiseEvent: function (type, target, data) { bridge.raiseEvent(type, text(target), text(data)); },
    raiseUIEvent: function (target, data) { bridge.raiseUIEvent(text(target), text(data)); },
    processSCXML: function (url, state) { bridge.processSCXML(url, text(state)); },
    /* A media player command ("init", "start", ...); answers go to window.onCuemeMediaPlayer(name, event, data). */
    mediaPlayer: function (command, data) { bridge.mediaPlayer(command, text(data)); },
    internal: {
      init: function (data) {
        cueme.initData = data;
        if (window.onCuemeReady) {
          window.onCuemeReady(data);
        }
      },
      getField: function (eventTarget, id) {
        var element = document.getElementById(id);
        bridge.fieldValue(eventTarget, element ? text(element.value) : null);
      },
      setField: function (id, value) {
        var element = document.getElementById(id);
        if (element) {
          element.value = value;
        }
      },
      addListener: function (type, id) {
        var element = document.getElementById(id);
        if (!element || listeners[type + id]) {
          return;
        }
        var handler = function () { bridge.domEvent(type, id, text(element.value)); };
        listeners[type + id] = { element: element, type: type, handler: handler };
        element.addEventListener(type, handler);
      },
      removeListener: function (type, id) {
        var entry = listeners[type + id];
        if (entry) {
          entry.element.removeEventListener(entry.type, entry.handler);
          delete listeners[type + id];
        }
      },
      removeListeners: function () {
        for (var key in listeners) {
          listeners[key].element.removeEventListener(listeners[key].type, listeners[key].handler);
        }
        listeners = {};
      },
      mediaPlayerResponse: function (name, event, data, success) {
        if (window.onCuemeMediaPlayer) {
          window.onCuemeMediaPlayer(name, event, data, success);
        }
      },
      loadScript: function (url) {
        var script = document.createElement("script");
        script.src = url;
        document.head.appendChild(script);
      }
    }
  };
})();
