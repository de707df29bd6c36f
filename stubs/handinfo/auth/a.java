// Stand-in for the billing company's code-verification client: what the game tells it
// (a() company, b() product, c() channel, d() the code entered).
package handinfo.auth;

public interface a {
    String a();

    String b();

    String c();

    String d();
}
