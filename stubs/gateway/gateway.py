#!/usr/bin/env python3
"""Stand-in for the carrier's mail gateway that the mobile mail client talks to, which can't be had.

It serves, on this machine's loopback, the three services the client's server lists name:
  - the HTTP proxy (port 8080) through which the client POSTs its provisioning XML to
    http://<any host>/cpg/cpg (EmailAccountAdd, EmailAccountEdit, EmailAccountDelete);
  - IMAP (port 143) with the client's LOGIN form `LOGIN CMV\\<user>\\<slot> CMV\\<password>` and GENURLAUTH;
  - SMTP submission (port 25) with AUTH LOGIN, BDAT and BURL (resolving the URLAUTH URLs it issued).
It keeps all state (mail accounts, their registration slot and mobile token, mailboxes INBOX, Drafts,
Sent and Trash with UIDs and flags, URLAUTH tokens) in memory for as long as it runs. When mail lands
in the INBOX of an account whose notifications are on, it sends the phone's push notification
"slot,count" over TCP to 127.0.0.1:3721 (the JSR-120 stand-in). The count is what the program
expects of the account's provider, told by the address in the phone's provisioning request: for an
address at example.com or example.net (provider types 2 and 3, whose count replaces the stored one)
the INBOX's unseen total, for any other the number of messages that arrived since the last push
(added to the stored count). A small admin port (9143) seeds mail and dumps the state for tests and
tries; nothing in the client uses it.

    python3 gateway.py [--host 127.0.0.1] [--proxy-port 8080] [--imap-port 143] [--smtp-port 25]
                       [--admin-port 9143] [--push-host 127.0.0.1] [--push-port 3721]
                       [--account LOGIN:PASSWORD[:ADDRESS[:CODE]] ...] [-v]
    python3 gateway.py --put WHO MAILBOX FILE   store an RFC 822 file (FILE "-" = stdin) into a mailbox
                                                of the account WHO (login name, address or slot)
    python3 gateway.py --dump                   print the accounts and mailboxes of the running gateway
Python 3.11 standard library only.
"""
import argparse, base64, datetime, email, email.header, email.policy, email.utils, io, os, re, secrets
import socket, socketserver, sys, threading, time, urllib.parse
import xml.etree.ElementTree as ET
from email.generator import BytesGenerator
from xml.sax.saxutils import escape

LOCK = threading.RLock()
ACCOUNTS = []   # every mail account the gateway holds
URLAUTH = {}    # issued URLAUTH URL -> (account, mailbox name, uid, section)
OPTS = None
CRLF_POLICY = email.policy.compat32.clone(linesep='\r\n', max_line_length=0)
SYSTEM_FLAGS = {f.lower(): f for f in ('\\Seen', '\\Answered', '\\Flagged', '\\Deleted', '\\Draft')}

def log(*args):
    if OPTS is None or OPTS.verbose:
        print(*args, file=sys.stderr, flush=True)

# ---------------------------------------------------------------- state

class Message:
    def __init__(self, uid, data, flags=(), date=None):
        self.uid, self.data, self.flags = uid, data, set(flags)
        self.date = date or time.time()
        self.recent = True
        self.mime = email.message_from_bytes(data)  # the email package's parse, read by every MIME answer

class Mailbox:
    def __init__(self, name):
        self.name, self.messages, self.uidnext = name, [], 1
        self.uidvalidity = int(time.time())

    def unseen(self):
        return sum(1 for m in self.messages if not m.flags & {'\\Seen', '\\Deleted'})

class Account:
    """A mail account (login, password, address, mailboxes) and the phone's registration of it
    (slot, mobile token, notifications), which EmailAccountAdd makes, EmailAccountEdit changes and
    EmailAccountDelete ends."""

    def __init__(self, login, password, address, code=''):
        self.login, self.password, self.address = login, password, address or login
        self.code = code    # an activation code: then the client's password must be PASSWORD/CODE
        self.slot = self.token = None
        self.notify = False
        self.arrived = 0    # INBOX arrivals since the last push
        self.boxes = [Mailbox(n) for n in ('INBOX', 'Drafts', 'Sent', 'Trash')]

    def box(self, name, create=False):
        for b in self.boxes:
            if b.name.lower() == name.lower():
                return b
        if create:
            self.boxes.append(Mailbox(name))
            return self.boxes[-1]
        return None

    def names(self):
        return (self.login.lower(), self.address.lower())

def find_account(who):
    with LOCK:
        for a in ACCOUNTS:
            if who.lower() in a.names() or (a.slot is not None and str(a.slot) == who):
                return a
    return None

def authenticate(user, password, slot=''):
    """The client's credentials: user `CMV\\<user>\\<slot>` (or plain), password `CMV\\<password>`
    (or plain). The user is the login name, the address, or CMV (mobile-token login); the password is
    the account's password or its mobile token. With a slot, the account must be registered there."""
    if user.startswith('CMV\\'):
        rest = user[4:]
        user, slot = rest.rsplit('\\', 1) if '\\' in rest else (rest, slot)
    if password.startswith('CMV\\'):
        password = password[4:]
    with LOCK:
        for a in ACCOUNTS:
            if slot.strip() and str(a.slot) != slot.strip():
                continue
            if user.lower() in a.names() or (user.upper() == 'CMV' and slot.strip()):
                if password and password in (a.password, a.token, a.code and a.password + '/' + a.code):
                    return a
    return None

def normalize(data):
    return re.sub(rb'(?<!\r)\n', b'\r\n', data)

def store(acct, boxname, data, flags=(), date=None, create=False):
    """Puts a message into a mailbox; mail landing in INBOX sends the new-mail push."""
    with LOCK:
        box = acct.box(boxname, create)
        if box is None:
            raise KeyError(boxname)
        msg = Message(box.uidnext, normalize(data), flags, date)
        box.uidnext += 1
        box.messages.append(msg)
        acct.arrived += box.name == 'INBOX'
        if box.name == 'INBOX' and acct.notify and acct.slot is not None:
            totals = acct.address.lower().endswith(('@example.com', '@example.net'))
            push(acct.slot, box.unseen() if totals else acct.arrived)
            acct.arrived = 0
    log('stored', acct.login, box.name, 'uid', msg.uid, len(msg.data), 'bytes')
    return box, msg

def push(slot, unseen):
    """The phone's new-mail notification: one TCP connection per text message, "slot,count"."""
    def send():
        try:
            with socket.create_connection((OPTS.push_host, OPTS.push_port), timeout=5) as s:
                s.sendall(('%s,%d' % (slot, unseen)).encode('utf-8'))
            log('push sent', slot, unseen)
        except OSError as e:
            log('push not delivered:', e)
    threading.Thread(target=send, daemon=True).start()

# ---------------------------------------------------------------- provisioning (HTTP through the proxy)

def prov_reply(cmd, inner, ok):
    return ('<?xml version="1.0" encoding="UTF-8"?><ProvisioningResponse><Header><Command>%s</Command>'
            '<ResponseStatus>%s</ResponseStatus></Header>%s</ProvisioningResponse>'
            % (escape(cmd), 'Success' if ok else 'Failure', inner)).encode('utf-8')

def prov_fail(cmd, code, desc, extra=''):
    return prov_reply(cmd, '<Error><Code>%d</Code><Description>%s</Description>%s</Error>'
                      % (code, escape(desc), extra), False)

def free_slot():
    used = {a.slot for a in ACCOUNTS}
    return next((s for s in range(1, 100) if s not in used), None)

def account_add(cmd, d):
    login = d.get('EmailAccountLoginName', '')
    if not login:
        return prov_fail(cmd, 8001, 'EmailAccountLoginName is missing')
    password = d.get('EmailAccountPassword', '')
    digest = d.get('EmailAccountDigest', '')
    address = d.get('EmailAccountAddress') or (digest if '@' in digest else '')
    slot = int(d['SlotNumber']) if d.get('SlotNumber', '').isdigit() else 0
    acct = next((a for a in ACCOUNTS if a.login.lower() == login.lower()), None)
    if acct and acct.code:
        if not password.endswith('/' + acct.code):
            return prov_fail(cmd, 8020, 'An activation code is needed')
        password = password[:-len(acct.code) - 1]
    if acct and acct.password and password != acct.password and (password or acct.slot != slot):
        return prov_fail(cmd, 8002, 'Invalid login name or password')
    if not slot:
        slot = acct.slot if acct and acct.slot else free_slot()
        if slot is None:
            return prov_fail(cmd, 8055, 'No free slot left')
    holder = next((a for a in ACCOUNTS if a.slot == slot), None)
    if holder is not None and holder is not acct:
        other = acct.slot if acct and acct.slot else free_slot()
        if other is None:
            return prov_fail(cmd, 8055, 'No free slot left')
        return prov_fail(cmd, 8053, 'Slot %d is taken' % slot, '<SlotNumber>%d</SlotNumber>' % other)
    if not (acct and acct.slot) and d.get('AcceptTOU') != '1':
        return prov_fail(cmd, 8011, 'The terms of use must be accepted',
                         '<TermsOfUse>Mail for %s is kept by this gateway stand-in and relayed to this '
                         'phone.</TermsOfUse><Privacy>Nothing leaves this machine.</Privacy>' % escape(login))
    if acct is None:
        acct = Account(login, password, address)
        ACCOUNTS.append(acct)
    if acct.slot is None:
        acct.token = secrets.token_hex(8)
    acct.slot, acct.notify = slot, d.get('EmailAccountNotificationOn') == '1'
    acct.password = acct.password or password
    acct.address = address or acct.address
    log('registered', acct.login, 'slot', slot, 'notify', acct.notify)
    return prov_reply(cmd, '<Data><SlotNumber>%d</SlotNumber><MobileToken>%s</MobileToken><EmailAddress>%s'
                      '</EmailAddress></Data>' % (slot, acct.token, escape(acct.address)), True)

def account_edit(cmd, d):
    """The settings (notifications, password) of the account registered in the slot."""
    if not any(a.slot is not None and str(a.slot) == d.get('SlotNumber', '') for a in ACCOUNTS):
        return prov_fail(cmd, 8004, 'No such account')
    return account_add(cmd, d)

def account_delete(cmd, d):
    slot, digest = d.get('SlotNumber', ''), d.get('EmailAccountDigest', '').lower()
    acct = next((a for a in ACCOUNTS if a.slot is not None and (
        str(a.slot) == slot if slot else digest in a.names())), None)
    if acct is None:
        return prov_fail(cmd, 8004, 'No such account')
    log('unregistered', acct.login, 'slot', acct.slot)
    acct.slot = acct.token = None
    acct.notify = False
    return prov_reply(cmd, '<Data><SlotNumber>%s</SlotNumber></Data>' % escape(slot or ''), True)

def provision(body):
    try:
        try:
            root = ET.fromstring(body)
        except ET.ParseError:
            root = ET.fromstring(body.decode('latin-1'))
    except ET.ParseError as e:
        return prov_fail('', 8001, 'Malformed request: %s' % e)
    cmd = root.findtext('Header/Command') or ''
    data_element = root.find('Data')
    data = {e.tag: (e.text or '').strip() for e in (list(data_element) if data_element is not None else [])}
    with LOCK:
        if cmd == 'EmailAccountAdd':
            return account_add(cmd, data)
        if cmd == 'EmailAccountEdit':
            return account_edit(cmd, data)
        if cmd == 'EmailAccountDelete':
            return account_delete(cmd, data)
    return prov_fail(cmd, 8001, 'Unknown command')

class ProxyHandler(socketserver.StreamRequestHandler):
    def handle(self):
        while True:
            line = self.rfile.readline()
            if not line:
                return
            if not line.strip():
                continue
            words, headers = line.decode('latin-1').split(), {}
            while True:
                h = self.rfile.readline()
                if h in (b'\r\n', b'\n', b''):
                    break
                k, _, v = h.decode('latin-1').partition(':')
                headers[k.strip().lower()] = v.strip()
            body = self.rfile.read(int(headers.get('content-length', '0') or 0))
            log('proxy<', line.strip(), body[:300])
            if len(words) < 3 or words[0] != 'POST':
                status, xml = '405 Method Not Allowed', b''
            elif not urllib.parse.urlsplit(words[1]).path.endswith('/cpg/cpg'):
                status, xml = '404 Not Found', b''
            else:
                status, xml = '200 OK', provision(body)
            log('proxy>', status, xml[:300])
            self.request.sendall(('HTTP/1.1 %s\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: %d\r\n'
                                  'Connection: keep-alive\r\n\r\n' % (status, len(xml))).encode() + xml)

# ---------------------------------------------------------------- MIME: sections and BODYSTRUCTURE (email package)

def as_bytes(part):
    buf = io.BytesIO()
    BytesGenerator(buf, mangle_from_=False, policy=CRLF_POLICY).flatten(part)
    return buf.getvalue()

def split_message(raw):
    """RFC 822 header block (with its blank line) and body."""
    i = -2 if raw.startswith(b'\r\n') else raw.find(b'\r\n\r\n')
    return (raw, b'') if i == -1 else (raw[:i + 4], raw[i + 4:])

def part_body(part):
    if part.get_content_type() == 'message/rfc822' and part.is_multipart():
        return as_bytes(part.get_payload(0))
    if part.is_multipart():
        return split_message(as_bytes(part))[1]
    # the payload as parsed from bytes (surrogate-escaped), i.e. the raw encoded body
    return part._payload.encode('utf-8', 'surrogateescape')

def text(value):
    value = str(value)
    return value.encode('utf-8', 'surrogateescape').decode('utf-8', 'replace')

def q(value):
    """IMAP quoted string on one line; non-ASCII goes as one RFC 2047 encoded word."""
    value = re.sub(r'\r?\n[ \t]*', ' ', text(value))
    if not value.isascii():
        value = '=?utf-8?b?%s?=' % base64.b64encode(value.encode('utf-8')).decode()
    return ('"%s"' % value.replace('\\', '\\\\').replace('"', '\\"')).encode()

def nstr(value):
    return b'NIL' if value is None else q(value)

def envelope(m):
    def addrs(name):
        out = []
        for nm, ad in email.utils.getaddresses([text(v) for v in m.get_all(name) or []]):
            box, host = ad.rsplit('@', 1) if '@' in ad else (ad, None)
            out.append(b'(%s NIL %s %s)' % (nstr(nm or None), nstr(box), nstr(host)))
        return b'(%s)' % b''.join(out) if out else b'NIL'
    frm = addrs('From')
    return b'(%s)' % b' '.join([nstr(m.get('Date')), nstr(m.get('Subject')), frm,
                               addrs('Sender') if m.get('Sender') else frm,
                               addrs('Reply-To') if m.get('Reply-To') else frm,
                               addrs('To'), addrs('Cc'), addrs('Bcc'),
                               nstr(m.get('In-Reply-To')), nstr(m.get('Message-ID'))])

def structure(part):
    """BODYSTRUCTURE in its non-extensible form (no extension data), lowercase quoted parameter names."""
    if part.is_multipart() and part.get_content_maintype() == 'multipart':
        return b'(%s %s)' % (b''.join(structure(p) for p in part.get_payload()), q(part.get_content_subtype()))
    main, sub = part.get_content_maintype(), part.get_content_subtype()
    params = [(k.lower(), email.utils.collapse_rfc2231_value(v)) for k, v in (part.get_params() or [])[1:]]
    if main == 'text' and 'charset' not in dict(params):
        params.append(('charset', 'us-ascii'))
    if part.get_filename() and 'name' not in dict(params):
        params.append(('name', part.get_filename()))  # the client reads a part's name only from here
    plist = b'(%s)' % b' '.join(q(k) + b' ' + q(v) for k, v in params) if params else b'NIL'
    body = part_body(part)
    enc = text(part.get('Content-Transfer-Encoding', '7bit')).strip().lower()
    fields = [q(main), q(sub), plist, nstr(part.get('Content-ID')), nstr(part.get('Content-Description')),
              q(enc), b'%d' % len(body)]
    if part.get_content_type() == 'message/rfc822' and part.is_multipart():
        inner = part.get_payload(0)
        fields += [envelope(inner), structure(inner), b'%d' % body.count(b'\n')]
    elif main == 'text':
        fields.append(b'%d' % body.count(b'\n'))
    return b'(%s)' % b' '.join(fields)

def has_attachment(m):
    return any(not p.is_multipart() and (p.get_content_disposition() == 'attachment' or p.get_filename()
                                         or p.get_content_maintype() != 'text') for p in m.walk())

def header_fields(hdr, names, negate, msg=None):
    want = {n.upper() for n in names}
    fields = [f for f in re.split(rb'\r\n(?![ \t])', hdr.rstrip(b'\r\n')) if f]
    out = [f for f in fields if (f.split(b':', 1)[0].strip().upper().decode('latin-1') in want) != negate]
    if msg is not None and not negate and 'X-HAS-ATTACH' in want and msg.mime.get('X-Has-Attach') is None:
        out.append(b'X-Has-Attach: ' + (b'yes' if has_attachment(msg.mime) else b'no'))
    return b''.join(f + b'\r\n' for f in out) + b'\r\n'

SECTION = re.compile(r'^((?:\d+\.)*\d+)?\.?(HEADER\.FIELDS\.NOT|HEADER\.FIELDS|HEADER|TEXT|MIME)?\s*(?:\((.*)\))?$',
                     re.I)

def section_bytes(msg, section):
    """The bytes of BODY[section] of a stored message."""
    mt = SECTION.match(section.strip())
    if not mt:
        raise Bad('Invalid section ' + section)
    nums, kind, names = mt.group(1), (mt.group(2) or '').upper(), (mt.group(3) or '').replace('"', '').split()
    part = msg.mime
    for i, n in enumerate(int(x) for x in (nums.split('.') if nums else [])):
        if i and part.get_content_type() == 'message/rfc822' and part.is_multipart():
            part = part.get_payload(0)
        if part.is_multipart():
            subs = part.get_payload()
            if not 1 <= n <= len(subs):
                raise No('No such section ' + section)
            part = subs[n - 1]
        elif n != 1:
            raise No('No such section ' + section)
    if kind in ('HEADER', 'HEADER.FIELDS', 'HEADER.FIELDS.NOT', 'TEXT'):
        if nums:
            if part.get_content_type() != 'message/rfc822' or not part.is_multipart():
                raise No('Section %s is not a message' % section)
            raw = as_bytes(part.get_payload(0))
        else:
            raw = msg.data
        hdr, body = split_message(raw)
        if kind == 'TEXT':
            return body
        if kind == 'HEADER':
            return hdr
        return header_fields(hdr, names, kind.endswith('NOT'), None if nums else msg)
    if kind == 'MIME':
        if not nums:
            raise Bad('MIME needs a part number')
        return b''.join(('%s: %s\r\n' % (k, v)).encode('utf-8', 'surrogateescape') for k, v in part.items()) + b'\r\n'
    return part_body(part) if nums else msg.data

# ---------------------------------------------------------------- IMAP

class No(Exception):
    pass

class Bad(Exception):
    pass

TOKEN = re.compile(rb'[ \r\n]*(?:(\()|(\))|"((?:[^"\\]|\\.)*)"|\{(\d+)\+?\}\r\n|((?:[^ ()\[\r\n]|\[[^\]]*\])+))')

def tokenize(data, pos=0, depth=0):
    """IMAP arguments -> atoms and quoted strings (str), literals (bytes) and lists; an atom keeps a
    [...] section with its spaces (and a <o.l> partial after it)."""
    out = []
    while pos < len(data.rstrip(b' \r\n')):
        m = TOKEN.match(data, pos)
        if not m:
            raise Bad('Invalid arguments')
        opening, closing, quoted, literal, atom = m.groups()
        pos = m.end()
        if opening:
            sub, pos = tokenize(data, pos, depth + 1)
            out.append(sub)
        elif closing:
            if not depth:
                raise Bad('Unbalanced )')
            return out, pos
        elif literal is not None:
            out.append(bytes(data[pos:pos + int(literal)]))
            pos += int(literal)
        else:
            value = atom if quoted is None else re.sub(rb'\\(.)', rb'\1', quoted)
            out.append(value.decode('utf-8', 'replace'))
    if depth:
        raise Bad('Unbalanced (')
    return out, pos

def args(rest):
    return tokenize(rest)[0]

def ranges(spec, top):
    out = []
    for piece in spec.split(','):
        a, colon, b = piece.partition(':')
        lo = top if a == '*' else int(a)
        hi = lo if not colon else (top if b == '*' else int(b))
        out.append((min(lo, hi), max(lo, hi)))
    return lambda n: any(lo <= n <= hi for lo, hi in out)

def imap_date(s):
    for fmt in ('%d-%b-%Y %H:%M:%S %z', '%d-%b-%Y'):
        try:
            return datetime.datetime.strptime(s.strip(), fmt)
        except ValueError:
            pass
    raise Bad('Invalid date ' + s)

def flag_list(value):
    return [SYSTEM_FLAGS.get(f.lower(), f) for f in (value if isinstance(value, list) else [value])]

def header_text(m, name):
    out = []
    for v in m.get_all(name) or []:
        try:
            out.append(str(email.header.make_header(email.header.decode_header(text(v)))))
        except Exception:
            out.append(text(v))
    return ' '.join(out)

FLAG_KEYS = {'SEEN': '\\Seen', 'ANSWERED': '\\Answered', 'FLAGGED': '\\Flagged', 'DELETED': '\\Deleted',
             'DRAFT': '\\Draft'}
BODY_ITEM = re.compile(r'^(BODY(?:\.PEEK)?)\[(.*)\](?:<(\d+)\.(\d+)>)?$', re.I | re.S)

def search_key(toks, box):
    """One SEARCH key (with its arguments) taken off toks -> predicate(seq, message)."""
    t = toks.pop(0)
    if isinstance(t, list):
        preds = []
        while t:
            preds.append(search_key(t, box))
        return lambda s, m: all(p(s, m) for p in preds)
    u = t.upper()
    if u in FLAG_KEYS or (u.startswith('UN') and u[2:] in FLAG_KEYS):
        flag, want = FLAG_KEYS.get(u, FLAG_KEYS.get(u[2:])), u in FLAG_KEYS
        return lambda s, m: (flag in m.flags) == want
    if u == 'ALL':
        return lambda s, m: True
    if u == 'NOT':
        p = search_key(toks, box)
        return lambda s, m: not p(s, m)
    if u == 'OR':
        a, b = search_key(toks, box), search_key(toks, box)
        return lambda s, m: a(s, m) or b(s, m)
    if u in ('FROM', 'TO', 'CC', 'BCC', 'SUBJECT', 'HEADER'):
        name = toks.pop(0) if u == 'HEADER' else u
        v = toks.pop(0).lower()
        return lambda s, m: name in m.mime and v in header_text(m.mime, name).lower()
    if u in ('BODY', 'TEXT'):
        v = toks.pop(0).lower().encode('utf-8')
        return lambda s, m: v in (m.data if u == 'TEXT' else split_message(m.data)[1]).lower()
    if u in ('BEFORE', 'ON', 'SINCE'):
        d = imap_date(toks.pop(0)).date()
        day = lambda m: datetime.datetime.fromtimestamp(m.date, datetime.timezone.utc).date()  # noqa: E731
        return lambda s, m: day(m) < d if u == 'BEFORE' else day(m) == d if u == 'ON' else day(m) >= d
    if u == 'UID':
        inside = ranges(toks.pop(0), max((m.uid for m in box.messages), default=0))
        return lambda s, m: inside(m.uid)
    if re.match(r'^[\d*:,]+$', u):
        inside = ranges(u, len(box.messages))
        return lambda s, m: inside(s)
    raise Bad('Unknown search key ' + t)

class ImapHandler(socketserver.StreamRequestHandler):
    AUTH_FREE = ('CAPABILITY', 'NOOP', 'LOGOUT', 'LOGIN')
    NEEDS_BOX = ('FETCH', 'STORE', 'COPY', 'SEARCH', 'EXPUNGE')

    def send(self, data):
        log('imap>', data[:400])
        self.request.sendall(data)

    def handle(self):
        self.acct = self.box = None
        self.closing = False
        self.send(b'* OK Mail gateway stand-in IMAP ready\r\n')
        try:
            while not self.closing:
                line = self.read_command()
                if not line:
                    return
                self.send(self.dispatch(line))
        except (OSError, ValueError) as e:
            log('imap connection ended:', e)

    def read_command(self):
        """One command line, with its literals (a "+" continuation is sent for each synchronising one)."""
        data = self.rfile.readline()
        while True:
            m = re.search(rb'\{(\d+)(\+?)\}\r\n$', data)
            if not m:
                return data
            if not m.group(2):
                self.send(b'+ Ready for literal data\r\n')
            literal = self.rfile.read(int(m.group(1)))
            data += literal + self.rfile.readline()

    def dispatch(self, line):
        log('imap<', line[:400])
        line = line[:-2] if line.endswith(b'\r\n') else line.rstrip(b'\n')
        m = re.match(rb'^(\S+) +(?:(UID) +)?([A-Za-z]+) ?(.*)$', line, re.S | re.I)
        if not m:
            return b'* BAD Invalid command line\r\n'
        tag, uid, cmd, rest = m.group(1), bool(m.group(2)), m.group(3).decode().upper(), m.group(4)
        try:
            fn = getattr(self, 'c_' + cmd.lower(), None)
            if fn is None or (uid and cmd not in ('FETCH', 'STORE', 'COPY', 'SEARCH')):
                raise Bad('Unknown command')
            if cmd not in self.AUTH_FREE and self.acct is None:
                raise No('Not logged in')
            if cmd in self.NEEDS_BOX and self.box is None:
                raise No('No mailbox selected')
            with LOCK:
                untagged, status = fn(rest, uid)
            return untagged + b'%s OK %s\r\n' % (tag, status.encode())
        except No as e:
            return b'%s NO %s\r\n' % (tag, str(e).encode())
        except Exception as e:  # Bad, or arguments the command cannot use: the reply still goes out
            log('imap error:', repr(e))
            return b'%s BAD %s %s\r\n' % (tag, cmd.encode(), str(e).encode())

    def pick(self, spec, uid):
        msgs = self.box.messages
        inside = ranges(spec, (msgs[-1].uid if msgs else 0) if uid else len(msgs))
        return [(i + 1, m) for i, m in enumerate(msgs) if inside(m.uid if uid else i + 1)]

    def c_capability(self, rest, uid):
        return b'* CAPABILITY IMAP4rev1 LITERAL+ UIDPLUS URLAUTH\r\n', 'CAPABILITY completed'

    def c_noop(self, rest, uid):
        return b'', 'NOOP completed'

    def c_logout(self, rest, uid):
        self.closing = True
        return b'* BYE Mail gateway stand-in IMAP closing\r\n', 'LOGOUT completed'

    def c_login(self, rest, uid):
        text_rest = rest.decode('utf-8', 'replace')
        user, password = args(rest)[:2] if text_rest[:1] in ('"', '{') else text_rest.split(' ', 1)
        acct = authenticate(user, password)
        if acct is None:
            raise No('[AUTHENTICATIONFAILED] Invalid credentials')
        self.acct, self.box = acct, None
        return b'', 'LOGIN completed'

    def c_list(self, rest, uid):
        ref, pattern = args(rest)[:2]
        if pattern == '':
            return b'* LIST (\\Noselect) "/" ""\r\n', 'LIST completed'
        rx = re.compile('^' + ''.join('.*' if c == '*' else '[^/]*' if c == '%' else re.escape(c)
                                      for c in ref + pattern) + '$', re.I)
        out = b''.join(b'* LIST (\\HasNoChildren) "/" %s\r\n' % q(b.name) for b in self.acct.boxes if rx.match(b.name))
        return out, 'LIST completed'

    def c_select(self, rest, uid):
        box = self.acct.box(args(rest)[0])
        if box is None:
            self.box = None
            raise No('Mailbox does not exist')
        self.box, recent = box, sum(m.recent for m in box.messages)
        for m in box.messages:
            m.recent = False
        out = [b'* FLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft)', b'* %d EXISTS' % len(box.messages),
               b'* %d RECENT' % recent]
        unseen = [i + 1 for i, m in enumerate(box.messages) if '\\Seen' not in m.flags]
        if unseen:
            out.append(b'* OK [UNSEEN %d] First unseen' % unseen[0])
        out += [b'* OK [UIDVALIDITY %d] UIDs valid' % box.uidvalidity, b'* OK [UIDNEXT %d] Next UID' % box.uidnext,
                b'* OK [PERMANENTFLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft \\*)] Flags permitted']
        return b'\r\n'.join(out) + b'\r\n', '[READ-WRITE] SELECT completed'

    def c_search(self, rest, uid):
        toks = args(rest)
        if toks and str(toks[0]).upper() == 'CHARSET':
            toks = toks[2:]
        preds = []
        while toks:
            preds.append(search_key(toks, self.box))
        hits = [m.uid if uid else s for s, m in enumerate(self.box.messages, 1) if all(p(s, m) for p in preds)]
        return b'* SEARCH' + b''.join(b' %d' % h for h in hits) + b'\r\n', 'SEARCH completed'

    def fetch_item(self, m, item):
        u = item.upper()
        if u == 'UID':
            return b'UID %d' % m.uid
        if u == 'FLAGS':
            return b'FLAGS (%s)' % ' '.join(sorted(m.flags)).encode()
        if u == 'RFC822.SIZE':
            return b'RFC822.SIZE %d' % len(m.data)
        if u == 'INTERNALDATE':
            return b'INTERNALDATE "%s"' % time.strftime('%d-%b-%Y %H:%M:%S +0000', time.gmtime(m.date)).encode()
        if u == 'ENVELOPE':
            return b'ENVELOPE ' + envelope(m.mime)
        if u in ('BODYSTRUCTURE', 'BODY'):
            return u.encode() + b' ' + structure(m.mime)
        mt = BODY_ITEM.match(item)
        if not mt:
            raise Bad('Unknown fetch item ' + item)
        data, name = section_bytes(m, mt.group(2)), 'BODY[%s]' % mt.group(2)
        if mt.group(3) is not None:
            offset = int(mt.group(3))
            data, name = data[offset:offset + int(mt.group(4))], name + '<%d>' % offset
        if mt.group(1).upper() == 'BODY':
            m.flags.add('\\Seen')
        return b'%s {%d}\r\n%s' % (name.encode(), len(data), data)

    def c_fetch(self, rest, uid):
        toks = args(rest)
        items = toks[1] if isinstance(toks[1], list) else [toks[1]]
        out = []
        for seq, m in self.pick(toks[0], uid):
            parts = [self.fetch_item(m, it) for it in items]
            if uid and 'UID' not in (it.upper() for it in items):
                parts.append(b'UID %d' % m.uid)
            out.append(b'* %d FETCH (%s)\r\n' % (seq, b' '.join(parts)))
        return b''.join(out), 'FETCH completed'

    def c_store(self, rest, uid):
        spec, op, value = args(rest)[:3]
        op, silent = op.upper().split('.')[0], op.upper().endswith('.SILENT')
        flags, out = set(flag_list(value)), b''
        for seq, m in self.pick(spec, uid):
            m.flags = m.flags | flags if op == '+FLAGS' else m.flags - flags if op == '-FLAGS' else set(flags)
            if not silent:
                out += b'* %d FETCH (FLAGS (%s)%s)\r\n' % (seq, ' '.join(sorted(m.flags)).encode(),
                                                          b' UID %d' % m.uid if uid else b'')
        return out, 'STORE completed'

    def c_copy(self, rest, uid):
        spec, name = args(rest)[:2]
        dest = self.acct.box(name)
        if dest is None:
            raise No('[TRYCREATE] Mailbox does not exist')
        src, new = [], []
        for seq, m in self.pick(spec, uid):
            src.append(m.uid)
            new.append(store(self.acct, dest.name, m.data, m.flags, m.date)[1].uid)
        if not src:
            return b'', 'COPY completed'
        return b'', '[COPYUID %d %s %s] COPY completed' % (dest.uidvalidity, ','.join(map(str, src)),
                                                           ','.join(map(str, new)))

    def c_expunge(self, rest, uid):
        gone = [i + 1 for i, m in enumerate(self.box.messages) if '\\Deleted' in m.flags]
        self.box.messages = [m for m in self.box.messages if '\\Deleted' not in m.flags]
        return b''.join(b'* %d EXPUNGE\r\n' % n for n in reversed(gone)), 'EXPUNGE completed'

    def c_append(self, rest, uid):
        toks = args(rest)
        name, data = toks[0], toks[-1]
        if not isinstance(data, bytes):
            raise Bad('Message literal missing')
        flags = flag_list(toks[1]) if isinstance(toks[1], list) else []
        date = imap_date(toks[-2]).timestamp() if isinstance(toks[-2], str) and len(toks) > 2 else None
        if self.acct.box(name) is None:
            raise No('[TRYCREATE] Mailbox does not exist')
        box, msg = store(self.acct, name, data, flags, date)
        return b'', '[APPENDUID %d %d] APPEND completed' % (box.uidvalidity, msg.uid)

    def c_genurlauth(self, rest, uid):
        toks, out = args(rest), b''
        for url, mech in zip(toks[::2], toks[1::2]):
            m = re.match(r'^imap://[^/]*/(.+?)(?:;uidvalidity=\d+)?/;uid=(\d+)(?:/;section=([^;]*))?;urlauth=[^:]+$',
                         url, re.I)
            if not m or mech.upper() != 'INTERNAL':
                raise Bad('Invalid URL or mechanism')
            box = self.acct.box(urllib.parse.unquote(m.group(1)))
            if box is None or not any(x.uid == int(m.group(2)) for x in box.messages):
                raise No('No such message for ' + url)
            full = '%s:internal:%s' % (url, secrets.token_hex(16))
            URLAUTH[full] = (self.acct, box.name, int(m.group(2)), urllib.parse.unquote(m.group(3) or ''))
            out += b'* GENURLAUTH ' + q(full) + b'\r\n'
        return out, 'GENURLAUTH completed'

def resolve_url(url):
    """The bytes an URLAUTH URL issued by GENURLAUTH stands for, or None."""
    with LOCK:
        entry = URLAUTH.get(url)
        if entry is None:
            return None
        acct, boxname, uid, section = entry
        box = acct.box(boxname)
        msg = next((m for m in box.messages if m.uid == uid), None) if box else None
        return None if msg is None else section_bytes(msg, section)

# ---------------------------------------------------------------- SMTP

class SmtpHandler(socketserver.StreamRequestHandler):
    def reply(self, *lines):
        data = ''.join('%s%s%s\r\n' % (l[:3], ' ' if i == len(lines) - 1 else '-', l[4:])
                       for i, l in enumerate(lines)).encode()
        log('smtp>', data)
        self.request.sendall(data)

    def line(self):
        data = self.rfile.readline()
        if not data:
            raise EOFError
        log('smtp<', data[:200])
        return data.decode('utf-8', 'replace').rstrip('\r\n')

    def reset(self):
        self.sender, self.rcpts, self.data = None, [], b''

    def handle(self):
        self.acct = None
        self.reset()
        self.reply('220 Mail gateway stand-in ESMTP ready')
        try:
            while True:
                verb, _, arg = self.line().partition(' ')
                fn = getattr(self, 's_' + verb.lower(), None) if verb.isalpha() else None
                try:
                    if fn is None:
                        self.reply('502 5.5.2 Command not recognised')
                    elif fn(arg.strip()) is False:
                        return
                except (No, Bad, ValueError, KeyError) as e:  # the reply still goes out
                    self.reply('451 4.3.0 %s' % e)
        except (EOFError, OSError) as e:
            log('smtp connection ended:', e)

    def s_ehlo(self, arg):
        self.reply('250 Mail gateway stand-in greets %s' % arg, '250 AUTH LOGIN', '250 CHUNKING',
                   '250 BINARYMIME', '250 8BITMIME', '250 BURL imap')

    def s_auth(self, arg):
        mech, _, initial = arg.partition(' ')
        if mech.upper() != 'LOGIN':
            return self.reply('504 5.5.4 Only AUTH LOGIN')
        try:
            if not initial:
                self.reply('334 ' + base64.b64encode(b'Username:').decode())
            user = base64.b64decode(initial or self.line()).decode('utf-8')
            self.reply('334 ' + base64.b64encode(b'Password:').decode())
            password = base64.b64decode(self.line()).decode('utf-8')
        except (ValueError, UnicodeDecodeError):
            return self.reply('501 5.5.2 Cannot decode the response')
        self.acct = authenticate(user, password)
        self.reply('235 2.7.0 Authentication successful' if self.acct else '535 5.7.8 Authentication credentials invalid')

    def s_mail(self, arg):
        m = re.match(r'^FROM:\s*<([^>]*)>(.*)$', arg, re.I)
        if not m:
            return self.reply('501 5.5.4 Syntax: MAIL FROM:<address>')
        aparams = re.search(r'\bAPARAMS=(\S+)', m.group(2), re.I)
        if self.acct is None and aparams:
            # the client's APARAMS=<hex user>\<hex slot>\<hex password> (two hex digits a byte)
            vals = [bytes(int(h, 16) for h in re.findall(r'[0-9a-f]{2}', v, re.I)).decode('utf-8', 'replace')
                    for v in aparams.group(1).split('\\')]
            if len(vals) == 3:
                self.acct = authenticate(vals[0], vals[2], vals[1])
        if self.acct is None:
            return self.reply('530 5.7.0 Authentication required')
        self.reset()
        self.sender = m.group(1)
        self.reply('250 2.1.0 Sender ok')

    def s_rcpt(self, arg):
        m = re.match(r'^TO:\s*<([^>]*)>', arg, re.I)
        if self.sender is None:
            return self.reply('503 5.5.1 MAIL first')
        if not m or not m.group(1):
            return self.reply('501 5.5.4 Syntax: RCPT TO:<address>')
        self.rcpts.append(m.group(1))
        self.reply('250 2.1.5 Recipient ok')

    def chunk(self, data, last):
        if not self.rcpts:
            return self.reply('503 5.5.1 RCPT first')
        self.data += data
        if not last:
            return self.reply('250 2.0.0 %d octets received' % len(data))
        self.reply('250 2.0.0 Message accepted: %s' % deliver(self.sender, self.rcpts, self.data))
        self.reset()

    def s_bdat(self, arg):
        m = re.match(r'^(\d+)(\s+LAST)?$', arg, re.I)
        if not m:
            return self.reply('501 5.5.4 Syntax: BDAT <size> [LAST]')
        self.chunk(self.rfile.read(int(m.group(1))), bool(m.group(2)))

    def s_burl(self, arg):
        m = re.match(r'^"?([^"\s]+)"?(\s+LAST)?$', arg, re.I)
        data = resolve_url(m.group(1)) if m else None
        if data is None:
            return self.reply('554 5.7.0 URL not valid for this gateway')
        self.chunk(data, bool(m.group(2)))

    def s_rset(self, arg):
        self.reset()
        self.reply('250 2.0.0 Reset')

    def s_quit(self, arg):
        self.reply('221 2.0.0 Bye')
        return False

def deliver(sender, rcpts, data):
    """Mail for an address the gateway holds lands in that account's INBOX; other recipients are
    only logged (the stand-in relays nowhere)."""
    done = []
    for rcpt in dict.fromkeys(r.lower() for r in rcpts):
        acct = find_account(rcpt)
        if acct is None:
            log('not relayed (no such account here):', rcpt)
            continue
        box, msg = store(acct, 'INBOX', b'X-OriginalTo: %s\r\n' % rcpt.encode() + data)
        done.append('%s uid %d' % (rcpt, msg.uid))
    log('mail from', sender, 'delivered to', done)
    return ', '.join(done) or 'no local recipient'

# ---------------------------------------------------------------- admin hook and start

def dump():
    out = []
    with LOCK:
        for a in ACCOUNTS:
            out.append('account login=%s address=%s password=%s slot=%s token=%s notify=%s' % (
                a.login, a.address, a.password or '-', a.slot or '-', a.token or '-', 'on' if a.notify else 'off'))
            for b in a.boxes:
                out.append('  mailbox %s uidvalidity=%d uidnext=%d messages=%d unseen=%d' % (
                    b.name, b.uidvalidity, b.uidnext, len(b.messages), b.unseen()))
                out += ['    uid=%d flags=(%s) size=%d from=%r to=%r subject=%r' % (
                    m.uid, ' '.join(sorted(m.flags)), len(m.data), header_text(m.mime, 'From'),
                    header_text(m.mime, 'To'), header_text(m.mime, 'Subject')) for m in b.messages]
        out.append('urlauth urls issued=%d' % len(URLAUTH))
    return '\n'.join(out) + '\n'

class AdminHandler(socketserver.StreamRequestHandler):
    """One command a connection: `DUMP`, or `PUT <who> <mailbox> [<file>]` (without a file, the message
    is the rest of the connection's data)."""

    def handle(self):
        words = self.rfile.readline().decode('utf-8').split(None, 3)
        try:
            if words and words[0].upper() == 'DUMP':
                answer = dump()
            elif len(words) >= 3 and words[0].upper() == 'PUT':
                acct = find_account(words[1])
                if acct is None:
                    raise KeyError('no account ' + words[1])
                data = open(words[3].strip(), 'rb').read() if len(words) > 3 else self.rfile.read()
                box, msg = store(acct, words[2], data, create=True)
                answer = 'OK %s %s uid %d\n' % (acct.login, box.name, msg.uid)
            else:
                answer = 'ERROR commands: DUMP | PUT <who> <mailbox> [<file>]\n'
        except (OSError, KeyError) as e:
            answer = 'ERROR %s\n' % e
        self.request.sendall(answer.encode('utf-8'))

class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

def admin_call(opts):
    with socket.create_connection((opts.host, opts.admin_port)) as s:
        if opts.dump:
            s.sendall(b'DUMP\n')
        elif opts.put[2] == '-':
            s.sendall(('PUT %s %s\n' % tuple(opts.put[:2])).encode() + sys.stdin.buffer.read())
        else:
            s.sendall(('PUT %s %s %s\n' % (opts.put[0], opts.put[1], os.path.abspath(opts.put[2]))).encode())
        s.shutdown(socket.SHUT_WR)
        answer = b''.join(iter(lambda: s.recv(65536), b'')).decode('utf-8')
    sys.stdout.write(answer)
    return 1 if answer.startswith('ERROR') else 0

def main():
    global OPTS
    p = argparse.ArgumentParser(description='Stand-in for the carrier mail gateway (provisioning proxy, IMAP, SMTP).')
    p.add_argument('--host', default='127.0.0.1', help='address to listen on (default 127.0.0.1)')
    for name, port in (('proxy', 8080), ('imap', 143), ('smtp', 25), ('admin', 9143), ('push', 3721)):
        p.add_argument('--%s-port' % name, type=int, default=port)
    p.add_argument('--push-host', default='127.0.0.1', help='where the phone listens for new-mail pushes')
    p.add_argument('--account', action='append', default=[], metavar='LOGIN:PASSWORD[:ADDRESS[:CODE]]',
                   help='a mail account that exists before any phone registers it (with CODE, its activation code)')
    p.add_argument('-v', '--verbose', action='store_true', help='log the traffic on stderr')
    p.add_argument('--put', nargs=3, metavar=('WHO', 'MAILBOX', 'FILE'), help='admin: store a message in a running gateway')
    p.add_argument('--dump', action='store_true', help='admin: print the state of a running gateway')
    OPTS = p.parse_args()
    if OPTS.put or OPTS.dump:
        return admin_call(OPTS)
    for spec in OPTS.account:
        login, password, address, code = (spec.split(':', 3) + ['', ''])[:4]
        ACCOUNTS.append(Account(login, password, address, code))
    for port, handler in ((OPTS.proxy_port, ProxyHandler), (OPTS.imap_port, ImapHandler),
                          (OPTS.smtp_port, SmtpHandler), (OPTS.admin_port, AdminHandler)):
        server = Server((OPTS.host, port), handler)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('gateway stand-in on %s: proxy %d, IMAP %d, SMTP %d, admin %d; push to %s:%d' % (
        OPTS.host, OPTS.proxy_port, OPTS.imap_port, OPTS.smtp_port, OPTS.admin_port, OPTS.push_host,
        OPTS.push_port), file=sys.stderr, flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        return 0

if __name__ == '__main__':
    sys.exit(main())
