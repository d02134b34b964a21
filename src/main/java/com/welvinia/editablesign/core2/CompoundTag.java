package com.welvinia.editablesign.core2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CompoundTag extends Tag<Map<String, Tag>> {
	private final Map<String, Tag> tags;
	
	public CompoundTag() {
		this(new HashMap<>());
	}
	
	public CompoundTag(Map<String, Tag> value) {
		this.tags = value;
	}
	
	public boolean hasKey(String key) {
		return this.tags.containsKey(key);
	}
	
	public boolean hasType(String key, TagType type) {
		Tag tag = this.tags.get(key);
		if (tag == null)
			return false;
		return (tag.getType() == type);
	}
	
	public void remove(String key) {
		this.tags.remove(key);
	}
	
	public byte getByte(String key) {
		ByteTag tag = (ByteTag)this.tags.get(key);
		return (tag == null) ? 0 : tag.asByte();
	}
	
	public void putByte(String key, byte value) {
		this.tags.put(key, new ByteTag(value));
	}
	
	public byte[] getByteArray(String key) {
		ByteArrayTag tag = (ByteArrayTag)this.tags.get(key);
		return (tag == null) ? null : tag.getValue();
	}
	
	public void putByteArray(String key, byte[] value) {
		this.tags.put(key, new ByteArrayTag(value));
	}
	
	public CompoundTag getCompound(String key) {
		return (CompoundTag)this.tags.get(key);
	}
	
	public void createCompound(String key) {
		putCompound(key, new CompoundTag());
	}
	
	public void putCompound(String key, CompoundTag value) {
		this.tags.put(key, value);
	}
	
	public double getDouble(String key) {
		DoubleTag tag = (DoubleTag)this.tags.get(key);
		return (tag == null) ? 0.0D : tag.asDouble();
	}
	
	public void putDouble(String key, double value) {
		this.tags.put(key, new DoubleTag(value));
	}
	
	public float getFloat(String key) {
		FloatTag tag = (FloatTag)this.tags.get(key);
		return (tag == null) ? 0.0F : tag.asFloat();
	}
	
	public void putFloat(String key, float value) {
		this.tags.put(key, new FloatTag(value));
	}
	
	public int[] getIntArray(String key) {
		IntArrayTag tag = (IntArrayTag)this.tags.get(key);
		return (tag == null) ? null : tag.getValue();
	}
	
	public void putIntArray(String key, int[] value) {
		this.tags.put(key, new IntArrayTag(value));
	}
	
	public int getInt(String key) {
		IntTag tag = (IntTag)this.tags.get(key);
		return (tag == null) ? 0 : tag.asInt();
	}
	
	public void putInt(String key, int value) {
		this.tags.put(key, new IntTag(value));
	}
	
	public ListTag getList(String key) {
		return (ListTag)this.tags.get(key);
	}
	
	public void putList(String key, ListTag value) {
		this.tags.put(key, value);
	}
	
	public long getLong(String key) {
		LongTag tag = (LongTag)this.tags.get(key);
		return (tag == null) ? 0L : tag.asLong();
	}
	
	public void putLong(String key, long value) {
		this.tags.put(key, new LongTag(value));
	}
	
	public short getShort(String key) {
		ShortTag tag = (ShortTag)this.tags.get(key);
		return (tag == null) ? 0 : tag.asShort();
	}
	
	public void putShort(String key, short value) {
		this.tags.put(key, new ShortTag(value));
	}
	
	public String getString(String key) {
		StringTag tag = (StringTag)this.tags.get(key);
		return (tag == null) ? null : tag.getValue();
	}
	
	public void putString(String key, String value) {
		this.tags.put(key, new StringTag(value));
	}
	
	@Override
	public Map<String, Tag> getValue() {
		return this.tags;
	}
	
	@Override
	public TagType getType() {
		return TagType.COMPOUND;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('{');
		boolean first = true;
		for (Iterator<Map.Entry<String, Tag>> iterator = this.tags.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, Tag> entry = iterator.next();
			if (!first)
				builder.append(strings[1]);
			builder.append(StringTag.quote(entry.getKey()));
			builder.append(strings[0]);
			builder.append(entry.getValue());
			first = false;
		}
		builder.append('}');
		return builder.toString();
	}
	
	@Override
	public int hashCode() {
		int prime = 5;
		prime = 31 * prime + ((this.tags == null) ? 0 : this.tags.hashCode());
		return prime;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompoundTag other = (CompoundTag)obj;
		if (this.tags == other.tags)
			return true;
		if (this.tags == null)
			return false;
		return this.tags.equals(other.tags);
	}
	
	private static final String[] strings;
	
	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[2];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0003';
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
								key = 3;
								break;
							case 1:
								key = 42;
								break;
							case 2:
								key = 120;
								break;
							case 3:
								key = 70;
								break;
							case 4:
								key = 10;
								break;
							case 5:
								key = 84;
								break;
							default:
								key = 7;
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
