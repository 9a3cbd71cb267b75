// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityNotAuthenticateException;
import com.tibco.infra.repository.RepoSecurityNotAuthorizeException;
import com.tibco.repo.CachedRepoServer;
import com.tibco.repo.secure.RepoSecure;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Callback;
import com.tibco.security.Context;
import com.tibco.security.ContextFactory;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.Principal;
import com.tibco.security.SignedAuthenticationStatement;
import com.tibco.security.Statement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

/**
 * The server's security side: installs repo.secure.RepoSecure and a commit-history accessor on
 * the instances that ask for them, signs users in through the project's security client
 * (security.ContextFactory over the bus, answered by the sign-in service), and checks the admin
 * and global-variable ACLs of the management requests.
 */
final class Security {
    /** ACL key of the server's admin privilege. */
    static final String ADMIN = "|Admin";

    private final Host host;
    volatile SignInService service;

    Security(Host host) {
        this.host = host;
    }

    /** The properties the project's security client reads (security.*), from the settings. */
    Properties clientProps() {
        Properties p = new Properties();
        for (String k : host.cfg.stringPropertyNames()) {
            if (k.startsWith("security.")) {
                p.setProperty(k, host.cfg.getProperty(k));
            }
        }
        if (p.getProperty("security.daemon") == null) {
            p.setProperty("security.daemon", host.cfg.getProperty("rv.daemon", "tcp:127.0.0.1:7500"));
        }
        if (p.getProperty("security.Service") == null && host.cfg.getProperty("rv.service") != null) {
            p.setProperty("security.Service", host.cfg.getProperty("rv.service"));
        }
        p.setProperty("repo.directory", host.dir);
        return p;
    }

    void install(CachedRepoServer s, String name) throws com.tibco.infra.repository.RepoException {
        try {
            String admin = host.cfg.getProperty("repo.adminUser", "admin");
            RepoSecure sec = new RepoSecure(clientProps(), admin, host.cfg.getProperty("repo.adminPassword", ""));
            s.setSecurityContext(sec);
            // the instance's rules, read from its policy domain as the server does on start
            String domain = "tibcr@" + host.serverName + "@" + name;
            sec.readPolicyDomain(domain);
            java.lang.reflect.Field db = CachedRepoServer.class.getDeclaredField("db1");
            db.setAccessible(true);
            sec.reConstructSecurityCache(domain, admin, (com.tibco.repo.NodeCache) db.get(s));
        } catch (Exception e) {
            throw new RepoSecurityException("cannot secure instance " + name + ": " + e);
        }
    }

    /** A commit history (files "name.N.commit") for an instance whose properties or the settings name a directory. */
    void installHistory(CachedRepoServer s, String name, InstanceInfo ii) {
        String dir = ii.getProperty("commitHistoryDir", host.cfg.getProperty("repo.commitHistoryDir"));
        if (dir == null) {
            return;
        }
        try {
            new File(dir).mkdirs();
            Object a = Wire.construct("com.tibco.repo.commitHistory.CommitHistoryAccessorFileImpl",
                    Wire.types(String.class, int.class, String.class, String.class, int.class, long.class,
                            boolean.class, boolean.class),
                    name, s.getCommitCnt(), dir, name + ".", 100, 60000L, true, true);
            s.setCommitHistoryAccessor((com.tibco.repo.commitHistory.CommitHistoryAccessor) a);
        } catch (Exception e) {
            System.err.println("no commit history for " + name + ": " + e);
        }
    }

    /** The password of a request, sent encrypted ("#!...") or obfuscated with a suffix. */
    String password(byte[] mdp) throws RepoSecurityException {
        String s = mdp == null ? "" : new String(mdp, StandardCharsets.UTF_8);
        try {
            if (!s.startsWith("#!")) {
                // obfuscated with the suffix the client appends, as RepoSecure reads it
                String p = new String(ObfuscationEngine.DeObfuscate(mdp), StandardCharsets.UTF_8);
                for (String suffix : new String[] {"<NETWORK_OBFUSCATION_KEY>", "NETWORK_OBFUSCATION_KEY_PLACEHOLDER"}) {
                    if (p.endsWith(suffix)) {
                        return p.substring(0, p.length() - suffix.length());
                    }
                }
                throw new RepoSecurityException("Invalid user or Password");
            }
            return new String(ObfuscationEngine.decrypt(s));
        } catch (RepoSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new RepoSecurityException("Invalid user or Password");
        }
    }

    /** Signs the user in through the security client; a wrong password is refused. */
    AuthenticationStatement authenticate(String user, byte[] mdp) throws RepoSecurityException {
        return authenticate(user, password(mdp));
    }

    AuthenticationStatement authenticate(String user, String pw) throws RepoSecurityException {
        Context ctx;
        try {
            ctx = ContextFactory.create(clientProps(), null);
        } catch (Exception e) {
            throw new RepoSecurityException("security service unavailable: " + e);
        }
        try {
            if (ctx.init() != 0) {
                throw new RepoSecurityException("security service unavailable");
            }
            Principal p = ctx.newPrincipal(user);
            p.addCredential(ctx.newPassword(pw));
            Callback cb = new Callback();
            cb.mFlags = Callback.RESPONSE_SIGN;
            int status = p.authenticate(cb);
            if (status != Context.YES || !(cb.mStatement instanceof AuthenticationStatement)) {
                throw new RepoSecurityNotAuthenticateException();
            }
            return (AuthenticationStatement) cb.mStatement;
        } finally {
            ctx.deinit();
        }
    }

    /** The statement a request carries, or null. */
    Object statement(Object bytes) throws RepoSecurityException {
        if (!(bytes instanceof byte[])) {
            return null;
        }
        try {
            return ContextFactory.create().newStatement((byte[]) bytes);
        } catch (Exception e) {
            throw new RepoSecurityException("Invalid user or Password, can't connect to repository");
        }
    }

    private String principal(Object auth) throws RepoSecurityException {
        if (!(auth instanceof SignedAuthenticationStatement)) {
            throw new RepoSecurityNotAuthenticateException();
        }
        SignedAuthenticationStatement s = (SignedAuthenticationStatement) auth;
        if (s.getExpiration() != null && s.getExpiration().before(new Date())) {
            throw new RepoSecurityException(
                    "The authentication has expired. It must be renewed to be able to do authorization");
        }
        return s.getPrincipalName();
    }

    void checkUser(Object auth) throws RepoSecurityException {
        if (host.secured) {
            principal(auth);
        }
    }

    void checkAdmin(Object auth) throws RepoSecurityException {
        if (!host.secured) {
            return;
        }
        String who = principal(auth);
        SignInService svc = service;
        if (svc == null || !svc.allowed(who, ADMIN)) {
            throw new RepoSecurityNotAuthorizeException(who + " is not a server administrator");
        }
    }

    boolean isAuthorized(String uri, Object auth) throws RepoSecurityException {
        if (!host.secured) {
            return true;
        }
        String who = principal(auth);
        SignInService svc = service;
        return svc != null && (svc.allowed(who, ADMIN) || svc.allowed(who, "|" + uri));
    }

    /** The ACL key of a rule: an instance's rules are keyed as its node rules are, "tibcr@SERVER@INST:RULE|Get". */
    private String aclKey(String instance, String rule) {
        return instance == null ? "|" + rule : "tibcr@" + host.serverName + "@" + instance + ":" + rule + "|Get";
    }

    String[] getAcl(String instance, String rule) {
        SignInService svc = service;
        return svc == null ? new String[0] : svc.acl(aclKey(instance, rule));
    }

    void setAcl(String instance, String rule, String[] names) throws RepoSecurityException {
        SignInService svc = service;
        if (svc == null) {
            throw new RepoSecurityException("no security service in this server");
        }
        svc.setAcl(aclKey(instance, rule), names);
    }

    /**
     * A new instance of a secured server gets its root and instance rules, granted to the names
     * the request gives or, when it gives none, to the administrator who creates it.
     */
    void grantRoot(String instance, Object auth, String[] names) throws RepoSecurityException {
        if (!host.secured) {
            return;
        }
        if (names == null || names.length == 0) {
            names = new String[] {principal(auth)};
        }
        for (String rule : new String[] {PermissionInfo.READ_PRIV, PermissionInfo.WRITE_PRIV,
                PermissionInfo.INSTANCE_ADMIN_PRIV, PermissionInfo.INSTANCE_GLOBAL_VAR_PRIV}) {
            setAcl(instance, rule, names);
        }
    }

    String[] groups() {
        SignInService svc = service;
        return svc == null ? new String[0] : svc.groupNames();
    }

    static boolean isStatement(Object o) {
        return o instanceof Statement;
    }
}
