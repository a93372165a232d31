// Stand-in for the Facebook SDK's GraphResponse (only passed through).
package com.facebook;

public class GraphResponse {
}
