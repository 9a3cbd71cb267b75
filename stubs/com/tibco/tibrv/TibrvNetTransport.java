// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A transport that reaches a bus daemon over TCP. When no daemon answers at a local address, it
 * starts one (a {@link Relay}) inside this process. The service name keeps buses apart: the
 * daemon forwards messages only between connections of the same service.
 */
public abstract class TibrvNetTransport extends TibrvTransport {
    static final int MAGIC = 0x42555331;
    static final int DEFAULT_PORT = 7500;

    final String service;
    /**
     * The network argument is only stored and never used to route messages in this stub, whereas
     * the real library uses it to choose the network interface and multicast groups the transport
     * sends and listens on.
     */
    final String network;
    final String host;
    final int port;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile Thread reader;
    /** Subscriptions sent and not yet confirmed by the daemon, by id. */
    private final Map<Integer, java.util.concurrent.CountDownLatch> unconfirmed = new ConcurrentHashMap<>();

    TibrvNetTransport(String service, String network, String host, int port) throws TibrvException {
        this.service = service == null || service.trim().isEmpty() ? String.valueOf(DEFAULT_PORT) : service.trim();
        this.network = network;
        this.host = host == null || host.trim().isEmpty() ? "127.0.0.1" : host.trim();
        this.port = port <= 0 ? DEFAULT_PORT : port;
        connect();
    }

    /** Splits a daemon address ("tcp:7500", "tcp:host:7500", "host:7500", "7500") into host and port. */
    static Object[] parseDaemon(String daemon) throws TibrvException {
        String d = daemon == null ? "" : daemon.trim();
        int scheme = d.indexOf("://");
        if (scheme >= 0) {
            d = d.substring(scheme + 3);
        } else if (d.startsWith("tcp:") || d.startsWith("ssl:")) {
            d = d.substring(4);
        }
        int c = d.lastIndexOf(':');
        String host = c < 0 ? (d.matches("\\d*") ? "" : d) : d.substring(0, c);
        String port = c < 0 ? (d.matches("\\d*") ? d : "") : d.substring(c + 1);
        try {
            return new Object[] {host, port.isEmpty() ? DEFAULT_PORT : Integer.parseInt(port)};
        } catch (NumberFormatException e) {
            throw new TibrvException("bad daemon address: " + daemon, TibrvException.INVALID_ARG);
        }
    }

    private synchronized void connect() throws TibrvException {
        IOException last = null;
        for (int attempt = 0; attempt < 10 && valid; attempt++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 3000);
                s.setTcpNoDelay(true);
                s.setSoTimeout(5000);
                DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                o.writeInt(MAGIC);
                o.writeUTF(service);
                o.flush();
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                if (in.readInt() != MAGIC) {
                    throw new IOException("not a bus daemon");
                }
                s.setSoTimeout(0);
                for (Sub sub : subs) {
                    writeSub(o, sub);
                }
                o.flush();
                socket = s;
                out = o;
                Thread t = new Thread(() -> readLoop(s, in), "bus-reader-" + service);
                t.setDaemon(true);
                reader = t;
                t.start();
                return;
            } catch (IOException e) {
                last = e;
                close(s);
                if (s.isConnected() || !isLocal(host)) {
                    break; // something else answers there, or a remote daemon is away
                }
                try {
                    // When no daemon answers at a local address, this stub starts a relay thread
                    // inside the current process, whereas the real library starts the daemon as a
                    // separate process.
                    Relay.start(host, port);
                } catch (IOException portTaken) {
                    sleep(100 + attempt * 50);
                }
            }
        }
        throw new TibrvException("no bus daemon at " + host + ":" + port + ": " + last, last);
    }

    private void readLoop(Socket s, DataInputStream in) {
        try {
            while (true) {
                if (in.readByte() == 'A') {
                    java.util.concurrent.CountDownLatch confirmed = unconfirmed.remove(in.readInt());
                    if (confirmed != null) {
                        confirmed.countDown();
                    }
                    continue;
                }
                String group = in.readUTF();
                String subject = in.readUTF();
                String reply = in.readUTF();
                String cmSender = in.readUTF();
                long seq = in.readLong();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                deliver(group, subject, reply, cmSender, seq, body);
            }
        } catch (IOException e) {
            close(s);
        }
        // The daemon went away (its process ended): reach or start another and subscribe again.
        while (valid && socket == s) {
            try {
                connect();
            } catch (TibrvException e) {
                sleep(500);
            }
        }
    }

    @Override
    void publish(String subject, String reply, String cmSender, long cmSeq, byte[] body) throws TibrvException {
        check();
        try {
            synchronized (this) {
                out.writeByte('P');
                writeEnvelope(out, "", subject, reply, cmSender, cmSeq, body);
                out.flush();
            }
        } catch (IOException e) {
            throw new TibrvException("lost the bus daemon: " + e, e);
        }
    }

    @Override
    void subscribed(Sub sub) throws TibrvException {
        // The listener exists once the daemon has the subscription, so a message published after it
        // is created reaches it.
        java.util.concurrent.CountDownLatch confirmed = new java.util.concurrent.CountDownLatch(1);
        unconfirmed.put(sub.id, confirmed);
        try {
            synchronized (this) {
                writeSub(out, sub);
                out.flush();
            }
            confirmed.await(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (IOException e) {
            throw new TibrvException("lost the bus daemon: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            unconfirmed.remove(sub.id);
        }
    }

    @Override
    void unsubscribed(Sub sub) {
        try {
            synchronized (this) {
                out.writeByte('U');
                out.writeInt(sub.id);
                out.flush();
            }
        } catch (IOException e) {
            // the connection is gone; so is the subscription
        }
    }

    private static void writeSub(DataOutputStream o, Sub sub) throws IOException {
        o.writeByte('S');
        o.writeInt(sub.id);
        o.writeUTF(sub.subject);
        o.writeUTF(sub.group);
    }

    static void writeEnvelope(DataOutputStream o, String group, String subject, String reply,
            String cmSender, long seq, byte[] body) throws IOException {
        o.writeUTF(group);
        o.writeUTF(subject);
        o.writeUTF(reply == null ? "" : reply);
        o.writeUTF(cmSender == null ? "" : cmSender);
        o.writeLong(seq);
        o.writeInt(body.length);
        o.write(body);
    }

    @Override
    public void destroy() {
        super.destroy();
        Socket s = socket;
        // What was published before reaches the listeners: the daemon closes its side once it has
        // read all that was sent, which ends the reader, even when the daemon runs in this process.
        try {
            synchronized (this) {
                s.shutdownOutput();
            }
            if (reader != Thread.currentThread()) {
                reader.join(3000);
            }
        } catch (IOException e) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(s);
    }

    static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static boolean isLocal(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The bus daemon: keeps each connection's subscriptions and forwards every published message
     * to the connections of the same service whose subject patterns match. A subscription with a
     * group name (a distributed queue) gets each message at one member of the group only.
     */
    static final class Relay {
        /**
         * The relay forwards messages only between the clients connected to it, so, unlike the
         * real daemon, it never passes messages on to daemons on other hosts.
         */
        private static final Map<String, Relay> RUNNING = new ConcurrentHashMap<>();

        private final List<Conn> conns = new CopyOnWriteArrayList<>();
        private final Map<String, AtomicInteger> turns = new ConcurrentHashMap<>();

        private static final class Conn {
            final Socket socket;
            final String service;
            final DataOutputStream out;
            final Map<Integer, String[]> subs = new ConcurrentHashMap<>();

            Conn(Socket socket, String service, DataOutputStream out) {
                this.socket = socket;
                this.service = service;
                this.out = out;
            }
        }

        static synchronized void start(String host, int port) throws IOException {
            String key = host + ":" + port;
            if (RUNNING.containsKey(key)) {
                return;
            }
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(host, port));
            Relay relay = new Relay();
            RUNNING.put(key, relay);
            daemon(() -> relay.accept(server), "bus-daemon-" + port);
        }

        private static void daemon(Runnable r, String name) {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.start();
        }

        private void accept(ServerSocket server) {
            while (true) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s), "bus-daemon-conn");
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void serve(Socket s) {
            Conn c = null;
            try {
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                if (in.readInt() != MAGIC) {
                    throw new IOException("not a bus client");
                }
                c = new Conn(s, in.readUTF(), o);
                o.writeInt(MAGIC);
                o.flush();
                conns.add(c);
                while (true) {
                    int op = in.readByte();
                    if (op == 'S') {
                        int id = in.readInt();
                        c.subs.put(id, new String[] {in.readUTF(), in.readUTF()});
                        synchronized (o) {
                            o.writeByte('A');
                            o.writeInt(id);
                            o.flush();
                        }
                    } else if (op == 'U') {
                        c.subs.remove(in.readInt());
                    } else if (op == 'P') {
                        in.readUTF();
                        String subject = in.readUTF();
                        String reply = in.readUTF();
                        String cmSender = in.readUTF();
                        long seq = in.readLong();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        route(c.service, subject, reply, cmSender, seq, body);
                    } else {
                        throw new IOException("bad operation " + op);
                    }
                }
            } catch (IOException e) {
                conns.remove(c);
                close(s);
            }
        }

        private void route(String service, String subject, String reply, String cmSender, long seq, byte[] body) {
            Map<String, List<Conn>> groups = new LinkedHashMap<>();
            for (Conn c : conns) {
                if (!c.service.equals(service)) {
                    continue;
                }
                boolean plain = false;
                for (String[] sub : c.subs.values()) {
                    if (matches(sub[0], subject)) {
                        if (sub[1].isEmpty()) {
                            plain = true;
                        } else {
                            List<Conn> members = groups.computeIfAbsent(sub[1], g -> new ArrayList<>());
                            if (!members.contains(c)) {
                                members.add(c);
                            }
                        }
                    }
                }
                if (plain) {
                    forward(c, "", subject, reply, cmSender, seq, body);
                }
            }
            for (Map.Entry<String, List<Conn>> g : groups.entrySet()) {
                List<Conn> members = g.getValue();
                int turn = turns.computeIfAbsent(service + "\n" + g.getKey(), k -> new AtomicInteger()).getAndIncrement();
                forward(members.get(Math.floorMod(turn, members.size())), g.getKey(), subject, reply, cmSender, seq, body);
            }
        }

        private void forward(Conn c, String group, String subject, String reply, String cmSender, long seq, byte[] body) {
            try {
                synchronized (c.out) {
                    c.out.writeByte('M');
                    writeEnvelope(c.out, group, subject, reply, cmSender, seq, body);
                    c.out.flush();
                }
            } catch (IOException e) {
                conns.remove(c);
                close(c.socket);
            }
        }
    }
}
