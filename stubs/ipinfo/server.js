// Stand-in for ipinfo.io, which IPInfo reaches with `curl http://ipinfo.io/json`: an HTTP proxy (curl's http_proxy)
// answering the caller's address with the city, region, country, loc and org of its range in ranges.tsv, laid out
// as ipinfo lays it out. Like ipinfo it keeps a daily request quota: the count of the day (the day the file was
// last written) is kept in $IPINFO_STATE/count (default /var/lib/ipinfo-stand-in), the quota in
// $IPINFO_STATE/limit (default 50000); past it the answer is status 429.
// Usage: node server.js [port]
const http = require('http');
const fs = require('fs');
const path = require('path');

const state = process.env.IPINFO_STATE || '/var/lib/ipinfo-stand-in';
const toNumber = (ip) => ip.split('.').reduce((n, part) => n * 256 + Number(part), 0);
const ranges = fs.readFileSync(path.join(__dirname, 'ranges.tsv'), 'utf8').split('\n')
  .filter(line => line && !line.startsWith('#')).map(line => line.split('\t'));
const read = (name, fallback) => { try { return Number(fs.readFileSync(path.join(state, name), 'utf8')); } catch (e) { return fallback; } };

http.createServer((req, res) => {
  const ip = req.socket.remoteAddress.replace(/^::ffff:/, '');
  const url = new URL(req.url, 'http://ipinfo.io');
  if (url.hostname !== 'ipinfo.io' || url.pathname !== '/json') {
    res.writeHead(404, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify({ status: 404, error: { title: 'Wrong ip', message: 'Please provide a valid IP address' } }, null, 2));
  }
  fs.mkdirSync(state, { recursive: true });
  let today = true;
  try { today = fs.statSync(path.join(state, 'count')).mtime.toDateString() === new Date().toDateString(); } catch (e) { }
  const count = (today ? read('count', 0) : 0) + 1;
  fs.writeFileSync(path.join(state, 'count'), String(count));
  if (count > read('limit', 50000)) {
    res.writeHead(429, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify({ status: 429, error: { title: 'Rate limit exceeded', message: 'Upgrade to increase your usage limits' } }, null, 2));
  }
  const row = ranges.find(r => toNumber(r[0]) <= toNumber(ip) && toNumber(ip) <= toNumber(r[1]));
  const body = row
    ? { ip: ip, city: row[2], region: row[3], country: row[4], loc: row[5], org: row[6], postal: row[7], timezone: row[8], readme: 'https://ipinfo.io/missingauth' }
    : { ip: ip, bogon: true };
  res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body, null, 2));
}).listen(Number(process.argv[2] || 18080), '127.0.0.1');
