/*
 * Holds one account's loaded data in final public fields: flags, identity strings, a feature set
 * and a character list, with both collections exposed only through read-only views.
 */
package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccountInfo {
	public final int version;
	public final long timestamp;
	public final List characters;
	public final boolean premium;
	public final boolean banned;
	public final boolean active;
	public final Set<String> features;
	public final String name;
	public final String email;
	public final String token;
	public final String region;

	public AccountInfo(int version, long timestamp, List characters, boolean premium,
				boolean banned, boolean active, HashSet<String> features, String name,
				String email, String token, String region) {
		this.version = version;
		this.timestamp = timestamp;
		// The character list is copied before it is wrapped, so later changes to the caller's list
		// do not show here, though the elements themselves are shared.
		this.characters = Collections.unmodifiableList(new ArrayList<>(characters));
		this.premium = premium;
		this.banned = banned;
		this.active = active;
		// The feature set is wrapped without a copy, so it stays a read-only view that still
		// reflects changes made through the caller's HashSet.
		this.features = Collections.unmodifiableSet(features);
		this.name = name;
		this.email = email;
		this.token = token;
		this.region = region;
	}
}
