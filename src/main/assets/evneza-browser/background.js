// Background script: answers the app's cookie requests, {id, operation: "get" | "set", url, header},
// over the "evneza_control" native port with {id, success, result | error}.
'use strict';

const port = browser.runtime.connectNative('evneza_control');

// Reads one Set-Cookie value into the fields of browser.cookies.set, plus its Max-Age.
function parse(header) {
  const [pair, ...attributes] = header.split(';');
  const equals = pair.indexOf('=');
  if (equals <= 0) throw new Error('Invalid Set-Cookie value');
  const cookie = { name: pair.slice(0, equals).trim(), value: pair.slice(equals + 1).trim() };
  for (const attribute of attributes) {
    const [key, value = ''] = attribute.split('=').map((part) => part.trim());
    switch (key.toLowerCase()) {
      case 'path': cookie.path = value; break;
      case 'httponly': cookie.httpOnly = true; break;
      case 'secure': cookie.secure = true; break;
      case 'samesite': cookie.sameSite = { strict: 'strict', lax: 'lax' }[value.toLowerCase()] || 'no_restriction'; break;
      case 'max-age': cookie.maxAge = Number(value); break;
      default: break;
    }
  }
  return cookie;
}

async function get(url) {
  const cookies = await browser.cookies.getAll({ url });
  return cookies.length ? cookies.map(({ name, value }) => `${name}=${value}`).join('; ') : null;
}

async function set(url, header) {
  const { maxAge, ...cookie } = parse(header);
  if (maxAge !== undefined && maxAge <= 0) {
    await browser.cookies.remove({ url, name: cookie.name });
  } else {
    const expiry = maxAge === undefined ? {} : { expirationDate: Date.now() / 1000 + maxAge };
    await browser.cookies.set({ url, ...cookie, ...expiry });
  }
  return true;
}

port.onMessage.addListener(async ({ id, operation, url, header }) => {
  try {
    if (operation !== 'get' && operation !== 'set') throw new Error(`Unknown operation ${operation}`);
    const result = operation === 'get' ? await get(url) : await set(url, header);
    // A missing cookie header leaves result out, so the app reads null.
    port.postMessage(result === null ? { id, success: true } : { id, success: true, result });
  } catch (error) {
    port.postMessage({ id, success: false, error: String(error) });
  }
});
