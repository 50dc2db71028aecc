# A client for run.sh, on this namespace's server: receive SECONDS NAME MSG (an OSC program that
# prints the messages it gets), send NAME... (an OSC program that sends each name with a float
# counting from 1), topology (the line /temp/topology on port 12401), many (XML programs connect
# until no id comes; prints how many of them the server still holds open).
import socket, struct, sys, time

def pad(b):
    return b + b'\0' * (4 - len(b) % 4)

def message(name, *args):
    tags, data = ',', b''
    for a in args:
        if isinstance(a, float):
            tags, data = tags + 'f', data + struct.pack('>f', a)
        else:
            tags, data = tags + 's', data + pad(a.encode())
    return pad(name.encode()) + pad(tags.encode()) + data

def connect(name, *msgs):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind(('127.0.0.1', 0))
    port = s.getsockname()[1]
    s.sendto(message('/temp/connect/%d/%s' % (port, name), *msgs), ('127.0.0.1', 12000))
    return s, port

if sys.argv[1] == 'topology':
    t = socket.create_connection(('127.0.0.1', 12401))
    t.sendall(b'/temp/topology\n\n')
    print(t.makefile().readline())
elif sys.argv[1] == 'many':
    cs = []
    try:
        while len(cs) < 100:
            c = socket.create_connection(('127.0.0.1', 13000), timeout=2)
            cs.append(c)
            c.recv(4096)
    except OSError:
        pass
    time.sleep(2)
    open_ = 0
    for c in cs:
        c.settimeout(0.2)
        try:
            open_ += 1 if c.recv(4096) else 0
        except socket.timeout:
            open_ += 1
        except OSError:
            pass
    print(open_, 'open')
elif sys.argv[1] == 'receive':
    s, port = connect(sys.argv[3], sys.argv[4])
    s.settimeout(0.5)
    end = time.time() + float(sys.argv[2])
    while time.time() < end:
        try:
            d = s.recv(65536)
        except socket.timeout:
            continue
        name = d[:d.index(b'\0')].decode()
        if name == '/freq':
            print(name, struct.unpack('>f', d[-4:])[0], flush=True)
else:
    s, port = connect('sender', '/none')
    time.sleep(0.5)
    for i, name in enumerate(sys.argv[2:]):
        s.sendto(message(name, float(i + 1)), ('127.0.0.1', 12000))
        time.sleep(0.3)
