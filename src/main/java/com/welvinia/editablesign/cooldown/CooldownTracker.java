package com.welvinia.editablesign.cooldown;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class CooldownTracker {
	String name;
	Map<UUID, Long> lastUsed;
	String permissionPrefix;
	int cooldown;
	String message;
	
	public CooldownTracker(String name, String permissionPrefix, int cooldown, String message) {
		this.name = new String(name);
		this.permissionPrefix = permissionPrefix;
		this.cooldown = cooldown;
		this.message = new String(message);
		lastUsed = new HashMap<>();
	}
	
	public int getCooldown(Player player) {
		int c = this.cooldown;
		
		if (this.permissionPrefix == null)
			return this.cooldown;
		
		if (permissionPrefix.isEmpty())
			return this.cooldown;
	
		for (PermissionAttachmentInfo pr : player.getEffectivePermissions()) {
			String p = pr.getPermission().toLowerCase();

			if (pr.getValue() && p.startsWith(this.permissionPrefix)) {
				String[] pn = p.split(strings[0]);

				if (pn.length == 2) {
					try {
						int i = Integer.parseInt(pn[1]);
						if (i < c)
							c = i;
					} catch (Throwable t) {
                        t.printStackTrace();
                    }
				} else if (this.cooldown < c) {
					c = this.cooldown;
				}
			}
		}
		
		return c;
	}
	
	public boolean tryUse(Player player) {
		int cooldown = getCooldown(player);

		if (cooldown <= 0)
			return true;
		
		UUID uuid = player.getUniqueId();
		long now = System.currentTimeMillis();
		if (lastUsed.containsKey(uuid)) {
			long lu = lastUsed.get(uuid);
			double seconds = (now - lu) / 1000;
			if (seconds < cooldown) {
				if (message != null && !message.isEmpty())
					player.sendMessage(message.replace(strings[1], "" + (int)(cooldown - seconds)).replace(strings[2], "" + (int)seconds));
				return false;
			}
		}
		lastUsed.put(uuid, now);
			return true;
		
	}
	
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "O\u0014A~*)R|MLMk\u000b6HG|$,XzTE4\u00096_Np56Sw\u001f";
        int encodedLength = "O\u0014A~*)R|MLMk\u000b6HG|$,XzTE4\u00096_Np56Sw\u001f".length();
        char chunkLength = '\f';
        int offset = -1;
        outer: while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int position = 0;
            int remaining = charCount;
            char[] buffer = chars;
            int state;
            if (charCount <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] target = buffer;
                    int cursor = position;
                    while (true) {
                        char current = target[cursor];
                        int key;
                        switch (position % 7) {
                            case 0:
                                key = 19;
                                break;
                            case 1:
                                key = 58;
                                break;
                            case 2:
                                key = 34;
                                break;
                            case 3:
                                key = 17;
                                break;
                            case 4:
                                key = 69;
                                break;
                            case 5:
                                key = 69;
                                break;
                            default:
                                key = 54;
                                break;
                        }
                        target[cursor] = (char) (current ^ key);
                        position++;
                        if (remaining != 0) {
                            break;
                        }
                        target = buffer;
                        cursor = remaining;
                    }
                    state = 1;
                    continue;
                }
                if (remaining <= position) {
                    String value = new String(buffer).intern();
                    decoded[index++] = value;
                    if ((offset += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                state = 0;
            }
        }
    }
}
