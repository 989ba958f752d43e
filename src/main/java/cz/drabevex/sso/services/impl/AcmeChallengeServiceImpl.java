/*
 * Serves the ACME challenges from a concurrent map, so requests for challenge content can read
 * entries that other threads set or reset.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.sso.services.AcmeChallengeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the pending ACME HTTP-01 challenges in memory, token to key authorization.
 */
public class AcmeChallengeServiceImpl implements AcmeChallengeService {

	private final Map<String, String> challenges = new ConcurrentHashMap<>();

	@Override
	public void setChallenge(String token, String content) {
		challenges.put(token, content);
	}

	@Override
	public void resetChallenge(String token) {
		challenges.remove(token);
	}

	@Override
	public String getContent(String token) {
		// An unknown or already reset token gives null.
		return challenges.get(token);
	}

}
