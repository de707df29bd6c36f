// Stand-in for the billing company's code-verification client. It stands for a licence server,
// so it always refuses: every code is answered -1 (wrong code). It makes no key and passes nothing.
package handinfo.auth.client;

public class a {
    private String url;
    private int mode;

    public static a a() {
        return new a();
    }

    public void a(String url) {
        this.url = url;
    }

    public void a(int mode) {
        this.mode = mode;
    }

    public c a(handinfo.auth.a info) {
        System.out.println("code check at " + url + " (mode " + mode + ") for " + info.b() + ": refused");
        return new c(-1);
    }
}
