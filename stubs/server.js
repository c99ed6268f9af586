// Stand-in for the site's notification server (socket.io, https on www.<app_url>:8333) and avatar server
// (https on photos.<app_url>:443), which can't be had here; setup.sh points those hosts at 127.0.0.1.
// Usage: node stubs/server.js <folder of setup.sh>. It logs each client's events ("<event> <text>") and
// relays each line typed on its standard input, "<event> <text>", to the connected clients as a string.
const fs = require('fs');
const https = require('https');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');

const dir = process.argv[2];
const tls = { key: fs.readFileSync(path.join(dir, 'key.pem')), cert: fs.readFileSync(path.join(dir, 'cert.pem')) };
let listening = 0;
const ready = () => { if (++listening === 2) console.log('ready'); };

const notifications = https.createServer(tls);
const io = new Server(notifications);
io.on('connection', (socket) => socket.onAny((event, ...args) => console.log(event + ' ' + args.join(' '))));
notifications.listen(8333, '127.0.0.1', ready);

// avatars: /pseudo/96,96/<from>/<pseudo>.jpg from the folder photos/
https.createServer(tls, (req, res) => {
  const m = /^\/pseudo\/96,96\/(\w+)\/(\w+\.jpg)$/.exec(req.url);
  const file = m && path.join(__dirname, 'photos', m[1], m[2]);
  if (!file || !fs.existsSync(file)) {
    res.writeHead(404);
    return res.end();
  }
  res.writeHead(200, { 'Content-Type': 'image/jpeg' });
  fs.createReadStream(file).pipe(res);
}).listen(443, '127.0.0.1', ready);

readline.createInterface({ input: process.stdin })
  .on('line', (line) => {
    const i = line.indexOf(' ');
    io.emit(i < 0 ? line : line.slice(0, i), i < 0 ? '' : line.slice(i + 1));
  })
  .on('close', () => process.exit(0));
