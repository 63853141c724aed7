# Stand-in for the VoIP switch: rates API on 127.0.0.1:18080, SIP registrar on UDP 127.0.0.1:15060; serves while the given command runs.
import hashlib, os, re, socketserver, subprocess, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, HTTPServer

read = lambda name: [l.split(",") for l in open(os.path.join(os.path.dirname(__file__), name)).read().splitlines() if l]
rates, accounts, nonces = read("rates.txt"), dict(read("accounts.txt")), set()
md5 = lambda text: hashlib.md5(text.encode()).hexdigest()


class Rates(BaseHTTPRequestHandler):
	def do_GET(self):
		country = urllib.parse.parse_qs(urllib.parse.urlparse(self.path).query).get("country", [""])[0]
		self.send_response(200)
		self.end_headers()
		self.wfile.write("</br>".join("DestinationCode=%s,ServiceType=%s,Rate=%s" % tuple(r[1:]) for r in rates if r[0] == country).encode())


class Registrar(socketserver.BaseRequestHandler):
	def handle(self):
		message, sock = self.request[0].decode(), self.request[1]
		head = "".join(re.findall(r"(?m)^(?:Via|From|To|Call-ID|CSeq):.*\n", message))
		auth = dict(re.findall(r'(\w+)="([^"]*)"', "".join(re.findall(r"(?m)^Authorization: Digest .*", message))))
		nonce = os.urandom(8).hex()
		status = '401 Unauthorized\r\nWWW-Authenticate: Digest realm="switch", nonce="%s"' % nonce
		if auth:
			user = auth.get("username")
			good = user in accounts and auth.get("nonce") in nonces and auth.get("response") == md5("%s:%s:%s" % (md5("%s:switch:%s" % (user, accounts.get(user))), auth["nonce"], md5("REGISTER:" + auth.get("uri", ""))))
			status = "200 OK" if good else "403 Forbidden"
		nonces.add(nonce)
		sock.sendto(("SIP/2.0 %s\r\n%sContent-Length: 0\r\n\r\n" % (status, head)).encode(), self.client_address)


for server in HTTPServer(("127.0.0.1", 18080), Rates), socketserver.UDPServer(("127.0.0.1", 15060), Registrar):
	threading.Thread(target=server.serve_forever, daemon=True).start()
sys.exit(subprocess.call(sys.argv[1:]) if sys.argv[1:] else threading.Event().wait())
