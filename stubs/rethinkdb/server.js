// Stand-in for the RethinkDB server (none is served for this machine): reqlite 2.3.0 evaluates the queries.
// This wrapper adds what the Java driver 2.3.3 needs: TLS, the V1_0 SCRAM-SHA-256 handshake checking the admin
// password, the WAIT term, and streams answered as sequences so that the driver hands back a Cursor.
// Usage: node server.js <cert.pem> <key.pem> [port]; RDB_ADMIN_PASSWORD overrides the admin password.
const tls = require('tls');
const fs = require('fs');
const crypto = require('crypto');
const Server = require('reqlite/lib/index.js');
const Connection = require('reqlite/lib/connection.js');
const Query = require('reqlite/lib/query.js');
const util = require('reqlite/lib/utils.js');

const PASSWORD = process.env.RDB_ADMIN_PASSWORD || 'CHANGE_ME';
const V1_0 = 0x34c2bdc3;
const STREAMS = [15, 39, 78, 33, 41, 71]; // TABLE, FILTER, GET_ALL, PLUCK, ORDER_BY, LIMIT
const WAIT = 177, DB = 14, TABLE = 15;

Server.prototype._createServer = function () { };  // no plain TCP listener: TLS below
// As in RethinkDB, plucking a missing document gives null (which default() replaces), not an empty object
const pluck = util.pluck;
util.pluck = (obj, keys) => util.isMissingDoc(obj) ? null : pluck(obj, keys);
const server = new Server({ silent: true });

const hmac = (key, text) => crypto.createHmac('sha256', key).update(text).digest();
const send = (socket, object) => socket.write(Buffer.concat([Buffer.from(JSON.stringify(object)), Buffer.from([0])]));

function handshake(conn, message) {
  const socket = conn.connection;
  if (conn.state === 1) {
    const fields = Object.fromEntries(JSON.parse(message).authentication.split(',').slice(2).map(f => [f[0], f.slice(2)]));
    conn.user = fields.n;
    conn.clientFirstBare = 'n=' + fields.n + ',r=' + fields.r;
    conn.nonce = fields.r + crypto.randomBytes(18).toString('base64');
    conn.salt = crypto.randomBytes(16);
    conn.serverFirst = 'r=' + conn.nonce + ',s=' + conn.salt.toString('base64') + ',i=4096';
    send(socket, { success: true, authentication: conn.serverFirst });
    return true;
  }
  const final = JSON.parse(message).authentication;
  const withoutProof = final.replace(/,p=.*$/, '');
  const proof = Buffer.from(final.replace(/^.*,p=/, ''), 'base64');
  const authMessage = conn.clientFirstBare + ',' + conn.serverFirst + ',' + withoutProof;
  const salted = crypto.pbkdf2Sync(PASSWORD, conn.salt, 4096, 32, 'sha256');
  const clientKey = hmac(salted, 'Client Key');
  const storedKey = crypto.createHash('sha256').update(clientKey).digest();
  const signature = hmac(storedKey, authMessage);
  const candidate = Buffer.from(proof.map((b, i) => b ^ signature[i]));
  const valid = conn.user === 'admin' && withoutProof.split(',').includes('r=' + conn.nonce) && proof.length === 32
    && crypto.createHash('sha256').update(candidate).digest().equals(storedKey);
  if (!valid) {
    send(socket, { success: false, error: 'Wrong password', error_code: 12 });
    socket.end();
    return false;
  }
  send(socket, { success: true, authentication: 'v=' + hmac(hmac(salted, 'Server Key'), authMessage).toString('base64') });
  return true;
}

// A db or table term's names, the table's db from the query's global "db" option
function target(term, options) {
  if (term[0] === DB) return { db: term[1][0] };
  const args = term[1];
  const db = args.length === 2 ? args[0][1][0] : (options && options.db ? options.db[1][0] : 'test');
  return { db: db, table: args[args.length - 1] };
}

function wait(conn, token, ast) {
  const name = target(ast[1][1][0], ast[2]);
  const db = server.databases[name.db];
  if (db && (!name.table || db.tables[name.table])) {
    return conn.send(token, { t: 1, r: [{ ready: 1 }] });
  }
  const what = name.table ? 'Table `' + name.db + '.' + name.table + '`' : 'Database `' + name.db + '`';
  conn.send(token, { t: 18, e: 4100000, r: [what + ' does not exist.'], b: [] });
}

tls.createServer({ cert: fs.readFileSync(process.argv[2]), key: fs.readFileSync(process.argv[3]) }, (socket) => {
  const conn = new Connection(socket, server, { version: V1_0, minProtocolVersion: 0, maxProtocolVersion: 0 });
  server._connections[conn.id] = conn;
  const read = conn.read;
  conn.read = function () {
    while (this.state === 0 && this.buffer.length >= 4) {
      const version = this.buffer.readUInt32LE(0);
      this.buffer = this.buffer.slice(4);
      if (version !== V1_0) return socket.end();
      this.state = 1;
      send(socket, { success: true, min_protocol_version: 0, max_protocol_version: 0, server_version: '2.3.0' });
    }
    while (this.state === 1 || this.state === 2) {
      const end = this.buffer.indexOf(0);
      if (end < 0) return;
      const message = this.buffer.slice(0, end).toString();
      this.buffer = this.buffer.slice(end + 1);
      if (!handshake(this, message)) return;
      this.state++;
    }
    read.call(this);
  };
  const handleQuery = conn.handleQuery;
  conn.handleQuery = function (token, queryStr) {
    const ast = JSON.parse(queryStr);
    if (ast[0] === 1 && ast[1][0] === WAIT) return wait(this, token, ast);
    this.stream = ast[0] === 1 && STREAMS.includes(ast[1][0]);
    handleQuery.call(this, token, queryStr);
  };
  conn.send = function (token, response) {
    // As in RethinkDB, a missing database or table is an OP_FAILED runtime error
    if (response.t === 18 && !response.e && /^(Database|Table) `.*` does not exist/.test(response.r[0])) {
      response.e = 4100000;
    }
    if (this.stream && response.t === 1 && Array.isArray(response.r[0])) {
      response = { t: 2, r: response.r[0] };
    }
    Connection.prototype.send.call(this, token, response);
  };
}).listen(Number(process.argv[4] || 28015), '127.0.0.1');
