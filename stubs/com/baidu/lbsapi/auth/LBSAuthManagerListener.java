/*
 * Stand-in for the Baidu LBS key check: receives the check's answer (status 0 = key accepted).
 */
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {

	void onAuthResult(int status, String message);
}
