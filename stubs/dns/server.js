// Stand-in for the public DNS-over-TLS resolver that NsLookup asks (1.1.1.1): answers the CH TXT question
// whoami.cloudflare with the address it sees the caller at, as Cloudflare does. Reached by dig through VFY_DIG_OPT.
// Usage: node server.js <cert.pem> <key.pem> [port]
const tls = require('tls');
const fs = require('fs');

function answer(query, address) {
  let end = 12;
  while (query[end] !== 0) end += query[end] + 1;
  const question = query.slice(12, end + 5);
  const labels = [];
  for (let i = 12; i < end; i += query[i] + 1) labels.push(query.slice(i + 1, i + 1 + query[i]).toString());
  const type = question.readUInt16BE(question.length - 4), klass = question.readUInt16BE(question.length - 2);
  const found = labels.join('.').toLowerCase() === 'whoami.cloudflare' && type === 16 && klass === 3;
  const header = Buffer.alloc(12);
  query.copy(header, 0, 0, 2);
  header.writeUInt16BE(0x8400 | (query[2] & 1) << 8 | (found ? 0 : 3), 2);  // QR AA RD, NXDOMAIN when unknown
  header.writeUInt16BE(1, 4);
  header.writeUInt16BE(found ? 1 : 0, 6);
  if (!found) return Buffer.concat([header, question]);
  const text = Buffer.from(address);
  const record = Buffer.alloc(12);
  record.writeUInt16BE(0xc00c, 0);
  record.writeUInt16BE(16, 2);
  record.writeUInt16BE(3, 4);
  record.writeUInt32BE(0, 6);
  record.writeUInt16BE(text.length + 1, 10);
  return Buffer.concat([header, question, record, Buffer.from([text.length]), text]);
}

tls.createServer({ cert: fs.readFileSync(process.argv[2]), key: fs.readFileSync(process.argv[3]) }, (socket) => {
  let buffer = Buffer.alloc(0);
  socket.on('data', (data) => {
    buffer = Buffer.concat([buffer, data]);
    while (buffer.length >= 2 && buffer.length >= 2 + buffer.readUInt16BE(0)) {
      const reply = answer(buffer.slice(2, 2 + buffer.readUInt16BE(0)), socket.remoteAddress.replace(/^::ffff:/, ''));
      buffer = buffer.slice(2 + buffer.readUInt16BE(0));
      const length = Buffer.alloc(2);
      length.writeUInt16BE(reply.length);
      socket.write(Buffer.concat([length, reply]));
    }
  });
  socket.on('error', () => { });
}).listen(Number(process.argv[4] || 8853), '127.0.0.1');
