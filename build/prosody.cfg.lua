-- Prosody for the app's runs and tests: plain SASL on 127.0.0.1:5222, MUC on conference.chat.example.
-- build/services.sh fills in the scratch folder.
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
daemonize = false
log = { info = "@DIR@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "disco", "private", "pep", "vcard", "ping", "register", "posix", "smacks", "csi_simple" }
modules_disabled = { "s2s" }
VirtualHost "chat.example"
Component "conference.chat.example" "muc"
