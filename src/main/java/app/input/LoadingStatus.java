/*
 * Turns a progress percentage and a free-form status line into a stage, a label, a detail and a
 * pair of percentages for display. parse tests the text in a fixed order, so reconnect and
 * world-loading messages win over download patterns. A -1 in either percentage marks that none
 * applies.
 */
package app.input;

import java.util.Locale;

public final class LoadingStatus {
	public final String stage;
	public final String label;
	public final String detail;
	public final int percent;
	public final int maxPercent;

	public LoadingStatus(String stage, String label, String detail, int percent, int maxPercent) {
		this.stage = stage;
		this.label = label;
		this.detail = detail;
		this.percent = percent;
		this.maxPercent = maxPercent;
	}

	/**
	 * Sets the same fields as the first constructor, only with the percentages first.
	 */
	public LoadingStatus(int percent, int maxPercent, String stage, String label, String detail) {
		this.percent = percent;
		this.maxPercent = maxPercent;
		this.stage = stage;
		this.label = label;
		this.detail = detail;
	}

	public static LoadingStatus parse(int pct, String text, boolean inWorld) {
		pct = Math.min(pct, 100);
		pct = Math.max(0, pct);
		String normalized = text != null ? text.trim() : "";
		String lower = normalized.toLowerCase(Locale.ROOT);
		if (lower.startsWith("reconnecting") || lower.startsWith("switching worlds")) {
			// "Reconnecting... attempt 2" gives the label "Reconnecting" and the detail "attempt
			// 2".
			int reconnectSep = normalized.indexOf("...");
			return new LoadingStatus("CONNECTION",
					reconnectSep < 0 ? normalized : normalized.substring(0, reconnectSep),
					reconnectSep >= 0 ? normalized.substring(reconnectSep + 3).trim() : "",
					-1, -1);
		}
		if (inWorld || lower.equals("waiting for game data") || lower.equals("loading game scene")) {
			String label = lower.equals("waiting for game data") ? normalized : "Loading game scene";
			return new LoadingStatus("WORLD LOADING", label, "", -1, -1);
		}

		String prefix = "downloading interface sprites - ";
		int interfacePct = -1;
		// "Downloading interface sprites - 45%" reports 45, with the overall pct kept as
		// maxPercent; non-digit values or values over 100 fall through to the generic parsing
		// below.
		if (lower.startsWith(prefix) && lower.endsWith("%")) {
			String n = lower.substring(prefix.length(), lower.length() - 1).trim();
			if (!n.isEmpty() && n.length() <= 3) {
				int v = 0;
				for (int j = 0; j < n.length(); j++) {
					char c = n.charAt(j);
					if (c < '0' || c > '9') {
						v = -1;
						break;
					}
					v = v * 10 + c - '0';
				}
				if (v >= 0 && v <= 100) {
					interfacePct = v;
				}
			}
		}
		if (interfacePct >= 0) {
			return new LoadingStatus("DOWNLOAD", "Interface sprites", "", interfacePct, pct);
		}

		// Only the first " - " splits label from detail, and a trailing "[n%]" is dropped:
		// "Downloading cache - file 3 [40%]" gives "Downloading cache" and "file 3".
		int sep = normalized.indexOf(" - ");
		String label = sep < 0 ? normalized : normalized.substring(0, sep).trim();
		String detail = sep < 0 ? "" : normalized.substring(sep + 3).trim();
		int open = detail.lastIndexOf('[');
		if (open >= 0 && detail.endsWith("%]")) {
			detail = detail.substring(0, open).trim();
		}
		if (lower.startsWith("error downloading")) {
			return new LoadingStatus("DOWNLOAD", label, detail, -1, -1);
		}
		if (lower.startsWith("retrying ")) {
			return new LoadingStatus("DOWNLOAD", label, detail, pct == 0 ? -1 : pct, -1);
		}
		if (lower.startsWith("downloading ") || lower.startsWith("unzipping ")) {
			// A bare size such as "512 KB" has no total, so the percentage is withheld; a detail
			// that merely repeats pct, such as "40%" with pct 40, is cleared.
			boolean indeterminate = detail.endsWith(" KB") && !detail.contains("/");
			if (detail.equals(pct + "%")) {
				detail = "";
			}
			return new LoadingStatus("DOWNLOAD", label, detail, indeterminate ? -1 : pct, -1);
		}
		return new LoadingStatus("STARTUP", label.isEmpty() ? "Getting ready" : label,
				detail, pct, -1);
	}
}
