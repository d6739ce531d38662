// Content script of the host page's top frame: gives the page window.EvneZaAndroid, whose
// invoke(method, ...args) calls the app's bridge and whose onCommand(handler) receives the app's
// commands over the "evneza_page" port; page errors are posted there as diagnostics.
'use strict';

if (window === window.top) {
  const page = window.wrappedJSObject;
  const handlers = [];
  const port = browser.runtime.connectNative('evneza_page');

  port.onMessage.addListener(async ({ id, command }) => {
    try {
      if (!handlers.length) throw new Error('No command handler');
      let result = null;
      for (const handler of handlers) {
        result = await handler(command.type, cloneInto(command.payload, window));
      }
      port.postMessage({ id, success: true, result: result === undefined ? null : JSON.parse(JSON.stringify(result)) });
    } catch (error) {
      port.postMessage({ id, success: false, error: String(error) });
    }
  });

  const bridge = new page.Object();
  exportFunction((method, ...args) => new page.Promise(exportFunction((resolve, reject) => {
    browser.runtime.sendNativeMessage('evneza', { method, arguments: JSON.parse(JSON.stringify(args)) })
      .then((text) => {
        const reply = typeof text === 'string' ? JSON.parse(text) : text;
        if (reply.success) resolve(cloneInto(reply.result, window));
        else reject(new page.Error(reply.error));
      }, (error) => reject(new page.Error(String(error))));
  }, window)), bridge, { defineAs: 'invoke' });
  exportFunction((handler) => { handlers.push(handler); }, bridge, { defineAs: 'onCommand' });
  page.EvneZaAndroid = bridge;

  const report = (message, stack, source, line) => port.postMessage({
    diagnostic: { kind: 'page-error', message: String(message), stack: String(stack || ''), source: String(source || ''), line: Number(line) || 0 },
  });
  window.addEventListener('error', (event) => report(event.message, event.error && event.error.stack, event.filename, event.lineno));
  window.addEventListener('unhandledrejection', (event) => report(event.reason, event.reason && event.reason.stack, location.href, 0));
}
