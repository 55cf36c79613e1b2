// Stand-in for the LoopBack Android REST client: a model that can log in.
package com.strongloop.android.loopback;

public class User extends Model {
}
