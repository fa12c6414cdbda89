// Stand-in for Couchbase Lite's ManagerOptions (see Manager): no options are read.
package com.couchbase.lite;

public class ManagerOptions {
}
