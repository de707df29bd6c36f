// Stand-in for the billing company's code-verification client: the answer, a() is 0 when a code is accepted.
package handinfo.auth.client;

public class c {
    private final int result;

    c(int result) {
        this.result = result;
    }

    public int a() {
        return result;
    }
}
