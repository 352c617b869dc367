/*
 * Tests an object against one stored string, and the kind field picks both the test and the type
 * the object must have.
 */
package app.worldmap;

import app.journal.GameClient;

import app.buffer.JsonNode;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
	public final String value;

	public final int kind;

	public FilterPredicate(String string, int kind) {
		super();
		this.kind = kind;
		this.value = string;
	}

	public final boolean test(Object object) {
		switch (kind) {
		// Any kind other than 0, 1 or 2 lands here. The object must be a JsonNode, and its
		// artifact_uuid field is compared. Case 2 breaks out to the same GameClient.matches call
		// as case 1.
		default:
			return this.value.equals(((JsonNode)object).getString("artifact_uuid"));

		case 0:
			var mapInfo = (MapObjectInfo)object;
			return mapInfo.type == 12 && mapInfo.name.equals(value);

		case 1:
			return GameClient.matches((String)object, this.value);

		case 2:
			break;
		}

		return GameClient.matches((String)object, this.value);
	}
}
