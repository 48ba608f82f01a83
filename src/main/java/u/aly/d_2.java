/*
 * Keeps a process-wide snapshot built from a set of providers and persists it to umeng_it.cache in
 * the app files directory. Provider keys from b() can be blacklisted; the blacklist is stored in
 * preferences under invld_id. The singleton registers six providers, refusing any whose key is
 * blacklisted, and then loads the cache file through e(). a() works at most once per period f (24
 * hours by default): it asks each provider whose c() holds to update through a(). If any did, it
 * rebuilds the snapshot in g(), saves the blacklist and rewrites the file. The snapshot field d is
 * replaced only under this object's lock.
 */
package u.aly;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class d_2 {

    /**
     * Blacklist of provider keys held in a set. It is mirrored to preferences as one comma-joined
     * string: b() loads it and a() saves it.
     */
    public static class a_2 {
        private Context a = null;

        /**
         * 黑名单集合
         */
        private Set<String> b = new HashSet<String>();

        public a_2(Context context) {
            a = context;
        }

        /**
         * return true if appkey not at black list;
         */
        public boolean a(String appkey) {
            return !b.contains(appkey);
        }

        /**
         * add appkey to black list
         */
        public void b(String appkey) {
            b.add(appkey);
        }

        /**
         * remove appkey form black list
         */
        public void c(String appkey) {
            b.remove(appkey);
        }

        public void a() {
            // Writes nothing for an empty set. Otherwise it joins the keys with commas and drops
            // the trailing one; for example, keys k1 and k2 give "k1,k2" in HashSet order.
            if (!b.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String id : b) {
                    sb.append(id).append(',');
                }
                sb.deleteCharAt(sb.length() - 1);
                x.a(a).edit().putString("invld_id", sb.toString())
                        .commit();
            }
        }

        public void b() {
            // Empty pieces are skipped, so "a,,b" adds only a and b. Loaded keys are added to the
            // current set rather than replacing it.
            String idct = x.a(a).getString("invld_id", null);
            if (!TextUtils.isEmpty(idct)) {
                String[] ids = idct.split(",");
                if (ids != null) {
                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id)) {
                            b.add(id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Current snapshot, null until g() or e() assigns it.
     */
    private az d = null;
    /**
     * 保存自定义缓存的集合
     */
    private Set<u.aly.a_2> g = new HashSet<u.aly.a_2>();
    /**
     * 缓存文件。
     */
    private final String b = "umeng_it.cache";
    /**
     * 缓存文件路径
     */
    private File c;
    /**
     * 缓存中，应用信息黑名单。
     */
    private a_2 h = null;
    /**
     * 缓存刷新周期
     */
    private long f;
    /**
     * 缓存上次更新时间
     */
    private long e;

    /**
     * 单例
     */
    public static d_2 a = null;

    /**
     * Builds the instance once under the class lock, registers the six providers in this order,
     * then loads the cache file. Later calls ignore their context.
     */
    public static synchronized d_2 a(Context context) {
        if (a == null) {
            a = new d_2(context);
            a.a(new e_2(context));
            a.a(new g_2(context));
            a.a(new b_2(context));
            a.a(new j(context));
            a.a(new i(context));
            a.a(new h_2());
            a.e();
        }
        return a;
    }

    d_2(Context context) {
        c = new File(context.getFilesDir(), b);
        /**
         * 缓存文件更新周期，单位：ms
         */
        f = 24 * 3600 * 1000;

        // set blacklist
        h = new a_2(context);
        // The blacklist is loaded before any provider is registered, so a(provider) can already
        // refuse listed keys.
        h.b();
    }

    public boolean a(u.aly.a_2 provider) {
        // Returns false both for a blacklisted key and for a provider the set already holds.
        return h.a(provider.b()) ? g.add(provider) : false;
    }

    public void a(long time) {
        // Sets the refresh period, in milliseconds, that a() checks.
        f = time;
    }

    /**
     * update resources notified by cached provider
     */
    public void a() {
        long now = System.currentTimeMillis();
        // e starts at 0, so the first call runs unless f has been set above the current time. e is
        // updated after each run whether or not anything changed.
        if (now - e >= f) {
            boolean updated = false;
            for (u.aly.a_2 p : g) {
                if (p.c()) {
                    if (p.a()) {
                        updated = true;
                        // A provider whose c() turns false after a successful a() has its key
                        // blacklisted, so it is refused at any later registration.
                        if (!p.c()) { // invalidate this provider
                            h.b(p.b());
                        }
                    }
                }
            }
            if (updated) {
                // Order matters: the snapshot is rebuilt first, then the blacklist is saved, then
                // the new snapshot is written to the file.
                g();
                h.a();
                f();
            }
            e = now;
        }
    }


    public az b() {
        return d;
    }

    private void g() {
        // Uses only providers whose c() holds. Each non-null d() goes into the map under the
        // provider's b() key, and every non-empty e() list is appended to patches. Only the
        // assignment to d is locked.
        az resp = new az();
        Map<String, ay> map = new HashMap<String, ay>();
        List<ax> patches = new ArrayList<ax>();

        for (u.aly.a_2 provider : g) {
            if (provider.c()) {
                if (provider.d() != null) {
                    map.put(provider.b(), provider.d());
                }
                if (provider.e() != null && !provider.e().isEmpty()) {
                    patches.addAll(provider.e());
                }
            }
        }
        resp.a(patches);
        resp.a(map);
        synchronized (this) {
            d = resp;
        }
    }

    public String c() {
        return null;
    }

    /**
     * 清楚缓存中的补丁，并且更新配置文件
     */
    public void d() {
        // For providers whose c() holds and whose e() list has entries, it passes null to a(List).
        // Only if at least one changed does it call b(false) on the snapshot and rewrite the file.
        boolean updated = false;
        for (u.aly.a_2 p : g) {
            if (p.c()) {
                if (p.e() != null && !p.e().isEmpty()) {
                    p.a((List<ax>) null);
                    updated = true;
                }
            }
        }
        if (updated) {
            d.b(false);
            f();
        }
    }

    /**
     * 读取缓存文件，并且更新配置
     */
    public void e() {
        // Does nothing when the file is missing or fails to parse. Otherwise it installs the
        // parsed snapshot and passes it to each provider.
        az resp = h();
        if (resp != null) {
            List<u.aly.a_2> forRemove = new ArrayList<u.aly.a_2>(g.size());
            synchronized (this) {
                d = resp;
                for (u.aly.a_2 p : g) {
                    p.a(d);
                    if (!p.c()) { // invalidate this provider
                        // Failing providers are collected first and removed afterwards, because
                        // removing from g inside the for-each would throw
                        // ConcurrentModificationException.
                        forRemove.add(p);
                    }
                }
                for (u.aly.a_2 p : forRemove) {
                    g.remove(p);
                }
            }
            // Rebuilds d from the providers that remain.
            g();
        }
    }

    public void f() {
        // Writes the current snapshot, if any, to the cache file.
        if (d != null) {
            a(d);
        }
    }

    /**
     * 从文件中读取缓存数据。当有异常时，返回null。
     */
    private az h() {
        az resp = null;

            // Returns null when the file is absent or when reading or parsing throws. fis is
            // passed to cd.c in finally on every path, even while still null.
            if (c.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(c);
                    byte[] buffer = cd.b(fis);
                    resp = new az();
                    new ck().a(resp, buffer);
                } catch (Exception e) {
                    resp = null;
                    e.printStackTrace();
                } finally {
                    cd.c(fis);
                }
            }


        return resp;
    }

    private void a(az resp) {
        if (resp != null) {
            try {
                byte[] data;
                synchronized (this) {
                    // Serializing under this object's lock keeps it from overlapping the locked
                    // sections of g() and e(). The file write happens outside the lock.
                    data = new cq().a(resp);
                }
                if (data != null) {
                    // Nothing is written when serialization gives null. Exceptions are printed and
                    // swallowed.
                    cd.a(c, data);
                }
            } catch (Exception u) {
                u.printStackTrace();
            }

        }
    }
}
