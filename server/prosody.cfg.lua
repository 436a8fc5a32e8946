-- The chat server for running and testing the app: prosody, on 127.0.0.1 only.
-- server/run.sh starts it with SERVER_DATA pointing at its data folder.
local root = os.getenv("SERVER_DATA") or "/tmp/talkbridge-server"

run_as_root = true
data_path = root .. "/data"
pidfile = root .. "/prosody.pid"
log = { info = root .. "/prosody.log", error = root .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
component_interfaces = { "127.0.0.1" }
component_ports = { 5347 }
-- XMPP over HTTP (BOSH) for the HTTP connection type, at /http-bind; plain sign-in allowed there too
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
consider_bosh_secure = true

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "register"; "ping"; "posix"; "bosh";
}
modules_disabled = { "s2s"; "tls"; "c2s_timeout" }

allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"

-- Guests: anonymous sessions for what needs no account (password recovery).
VirtualHost "guest.localhost"
	authentication = "anonymous"

-- Chat rooms.
Component "conference.localhost" "muc"
	restrict_room_creation = false

-- User search over the users' vCards.
Component "search.localhost" "vjud"
	vjud_mode = "all"

-- The app's own services (gallery, invitations, backups, ...), a component of its own.
Component "services.localhost"
	component_secret = "services"

-- Gateways to the other communities, joined by the same stand-in.
Component "msn.localhost"
	component_secret = "services"
Component "yahoo.localhost"
	component_secret = "services"
Component "xmpp.localhost"
	component_secret = "services"
Component "gtalk.localhost"
	component_secret = "services"
