// Stand-in for the LoopBack Android REST client: the token that login answers with.
package com.strongloop.android.loopback;

public class AccessToken extends Model {
    public Object getUserId() {
        return get("userId");
    }
}
