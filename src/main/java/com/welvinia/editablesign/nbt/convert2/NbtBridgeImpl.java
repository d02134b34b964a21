/*
 * Converts between the plugin's own tag objects (CompoundTag, ListTag and the scalar and array
 * tags) and the server's NBT classes, and reads or writes that data on blocks, items and entities.
 * unwrapTag and unwrapListTag build NBT from plugin tags and call each other for nested compounds
 * and lists. toNamedTag and toNamedListTag go the other way, reading the private map and item list
 * of the NBT objects through method handles that the static initializer prepares once. The block,
 * item and entity methods save or load NBT on server objects and pass it through these converters.
 * A public static flipped flag is copied at the start of most methods and decides how their
 * switches branch; readBlockTag toggles Tag.flag while flipped is set, and readEntityTag inverts
 * flipped while Tag.flag is set, so the order of those calls changes what later calls do.
 */
package com.welvinia.editablesign.nbt.convert2;

import com.welvinia.editablesign.nbt.convert.TagConverter;
import com.welvinia.editablesign.core2.ByteArrayTag;
import com.welvinia.editablesign.core2.ByteTag;
import com.welvinia.editablesign.core2.CompoundTag;
import com.welvinia.editablesign.core2.DoubleTag;
import com.welvinia.editablesign.core2.FloatTag;
import com.welvinia.editablesign.core2.IntArrayTag;
import com.welvinia.editablesign.core2.IntTag;
import com.welvinia.editablesign.core2.ListTag;
import com.welvinia.editablesign.core2.LongTag;
import com.welvinia.editablesign.core2.ShortTag;
import com.welvinia.editablesign.core2.StringTag;
import com.welvinia.editablesign.core2.Tag;
import com.welvinia.editablesign.core2.TagType;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.IBlockData;
import net.minecraft.server.v1_12_R1.Item;
import net.minecraft.server.v1_12_R1.NBTBase;
import net.minecraft.server.v1_12_R1.NBTTagByte;
import net.minecraft.server.v1_12_R1.NBTTagByteArray;
import net.minecraft.server.v1_12_R1.NBTTagCompound;
import net.minecraft.server.v1_12_R1.NBTTagDouble;
import net.minecraft.server.v1_12_R1.NBTTagFloat;
import net.minecraft.server.v1_12_R1.NBTTagInt;
import net.minecraft.server.v1_12_R1.NBTTagIntArray;
import net.minecraft.server.v1_12_R1.NBTTagList;
import net.minecraft.server.v1_12_R1.NBTTagLong;
import net.minecraft.server.v1_12_R1.NBTTagShort;
import net.minecraft.server.v1_12_R1.NBTTagString;
import net.minecraft.server.v1_12_R1.TileEntity;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no per-instance state, so everything shared between calls lives in the static fields
 * below.
 */
public final class NbtBridgeImpl implements TagConverter {
    /**
     * Reads the private map inside an NBTTagCompound; it stays null if the field lookup in the
     * static block failed, and toNamedTag then returns null.
     */
    private static final MethodHandle compoundMapGetter;
    /**
     * Reads the backing item list of an NBTTagList for toNamedListTag; if this is null, invoking
     * it throws, and that method catches the exception and returns null.
     */
    private static final MethodHandle listItemsGetter;
    /**
     * Reads the server-side stack held by a CraftItemStack, so writeItemTag can load NBT into it
     * in place.
     */
    private static final MethodHandle itemHandleGetter;
	/**
	 * Mutable switch shared by every instance and thread. Each method copies it to a local y once,
	 * so a single call takes consistent branches even if another call changes it. While it is
	 * false, the switch cases below stop at their own break.
	 */
	public static boolean flipped;
    static {
        // Decodes the names of the reflected fields, chunk by chunk
        final String[] strings = new String[3];
        // count is the next free slot in strings; the array has three slots, so the text may hold
        // at most three chunks or the store below overflows the array.
        int count = 0;
        final String encoded = "";
        final int encodedLength = "".length();
        // The first chunk is 6 characters long; each later chunk length is read from the character
        // that follows the previous chunk.
        char chunkLength = 6;
        int index = -1;
        while (true) {
            // ++index runs before index + chunkLength is computed, so the first pass takes
            // substring(0, 6). After it, index becomes 6, the length is read at position 6, and
            // the next chunk starts at 7, skipping the length character.
            final char[] chars = encoded.substring(++index, index + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                final int key;
                // The key repeats every seven characters and is picked by position within the
                // chunk, so position 8 reuses the key of position 1.
                switch (k % 7) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 72;
                        break;
                    case 4:
                        key = 74;
                        break;
                    case 5:
                        key = 91;
                        break;
                    default:
                        key = 42;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            // Results are stored in order: slot 0 names the CraftItemStack field, slot 1 the
            // NBTTagList field and slot 2 the NBTTagCompound field.
            strings[count++] = new String(chars).intern();
            // The loop stops once the end of the text is reached; otherwise the character at the
            // new index sets the next chunk length.
            if ((index += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(index);
        }
        // Each of the three lookups sits in its own try, so a missing field leaves only its own
        // handle null and the other two are still created.
        MethodHandle compoundMap = null;
        try {
            final Field compoundMapField = NBTTagCompound.class.getDeclaredField(strings[2]);
            // setAccessible allows reading a private field; unreflectGetter then yields a handle
            // that takes the owning object and returns the field's value.
            compoundMapField.setAccessible(true);
            compoundMap = MethodHandles.lookup().unreflectGetter(compoundMapField);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex1) {
            ex1.printStackTrace();
        }
        // The assignment comes after the try, so the final static field is set exactly once, to
        // null when the lookup failed.
        compoundMapGetter = compoundMap;
        MethodHandle listItems = null;
        try {
            final Field listItemsField = NBTTagList.class.getDeclaredField(strings[1]);
            listItemsField.setAccessible(true);
            listItems = MethodHandles.lookup().unreflectGetter(listItemsField);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex1) {
            ex1.printStackTrace();
        }
        listItemsGetter = listItems;
        MethodHandle itemHandle = null;
		try {
            final Field itemHandleField = CraftItemStack.class.getDeclaredField(strings[0]);
            itemHandleField.setAccessible(true);
            itemHandle = MethodHandles.lookup().unreflectGetter(itemHandleField);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, ex);

        } catch (IllegalAccessException ex1) {
            ex1.printStackTrace();
        }
        itemHandleGetter = itemHandle;
    }

    @Override
    public NBTTagCompound unwrapTag(final CompoundTag input)
    {
        final boolean y = NbtBridgeImpl.flipped;
        final NBTTagCompound nbtTagCompound = new NBTTagCompound();
        // Entries are handled in map iteration order; each key is copied unchanged and its value
        // is converted according to its tag type.
        for (final Object object : input.getValue().entrySet()) {
            final Map.Entry entry = (Map.Entry) object;
            final String key = (String) entry.getKey();
            final Tag value = (Tag) entry.getValue();
            NBTBase base;
            // While flipped is false, each case converts one value and breaks; when it is true,
            // the breaks are skipped and control falls into the next case.
            switch (value.getType()) {
                case BYTE: {
                    base = new NBTTagByte(((ByteTag) value).asByte());
                    if (!y) {
                        break;
                    }
                }
                case BYTE_ARRAY: {
                    base = new NBTTagByteArray(((ByteArrayTag) value).getValue());
                    if (!y) {
                        break;
                    }
                }
                case COMPOUND: {
                    // Nested compounds and lists recurse through unwrapTag and unwrapListTag, so a
                    // tree of any depth is rebuilt from the leaves up.
                    base = this.unwrapTag((CompoundTag) value);
                    if (!y) {
                        break;
                    }
                }
                case DOUBLE: {
                    base = new NBTTagDouble(((DoubleTag) value).asDouble());
                    if (!y) {
                        break;
                    }
                }
                case FLOAT: {
                    base = new NBTTagFloat(((FloatTag) value).asFloat());
                    if (!y) {
                        break;
                    }
                }
                case INT: {
                    base = new NBTTagInt(((IntTag) value).asInt());
                    if (!y) {
                        break;
                    }
                }
                case INT_ARRAY: {
                    base = new NBTTagIntArray(((IntArrayTag) value).getValue());
                    if (!y) {
                        break;
                    }
                }
                case LIST: {
                    base = this.unwrapListTag((ListTag) value);
                    if (!y) {
                        break;
                    }
                }
                case LONG: {
                    base = new NBTTagLong(((LongTag) value).asLong());
                    if (!y) {
                        break;
                    }
                }
                case SHORT: {
                    base = new NBTTagShort(((ShortTag) value).asShort());
                    if (!y) {
                        break;
                    }
                }
                case STRING: {
                    base = new NBTTagString(((StringTag) value).getValue());
                    if (!y) {
                        break;
                    }
                }
                // A type with no case here, such as END, aborts the whole conversion with
                // IllegalArgumentException; no partial compound is returned.
                default: {
                    throw new IllegalArgumentException();
                }
            }
            nbtTagCompound.set(key, base);
            if (y) {
                break;
            }
        }
        return nbtTagCompound;
    }

    @Override
    public NBTTagList unwrapListTag(final ListTag input) {
        final boolean y = NbtBridgeImpl.flipped;
        // A fresh list is returned on every path that does not throw. An element type with no case
        // below, such as END, or an empty value array leaves it empty.
        final NBTTagList list = new NBTTagList();
        build: {
    		try {
                // The value is cast to the array class of the element type, for example ByteTag[]
                // for BYTE. An array of another runtime class throws ClassCastException, which is
                // not caught here.
                switch (input.getElementType()) {
                    case BYTE: {
                        final ByteTag[] values;
    					for (int length = (values = (ByteTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagByte(values[i].asByte()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case BYTE_ARRAY: {
                        final ByteArrayTag[] values;
    					for (int length = (values = (ByteArrayTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagByteArray(values[i].getValue()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case COMPOUND: {
                        final CompoundTag[] values;
    					for (int length = (values = (CompoundTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(this.unwrapTag(values[i]));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case DOUBLE: {
                        final DoubleTag[] values;
    					for (int length = (values = (DoubleTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagDouble(values[i].asDouble()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case FLOAT: {
                        final FloatTag[] values;
    					for (int length = (values = (FloatTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagFloat(values[i].asFloat()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    // Example: an INT list holding IntTags 1, 2 and 3 adds three NBTTagInt
                    // elements in that order, and the loop then breaks out of the switch.
                    case INT: {
                        final IntTag[] values;
    					for (int length = (values = (IntTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagInt(values[i].asInt()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case INT_ARRAY: {
                        final IntArrayTag[] values;
    					for (int length = (values = (IntArrayTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagIntArray(values[i].getValue()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    // Nested lists recurse into this method, and compound elements go through
                    // unwrapTag, so mixed nesting converts fully.
                    case LIST: {
                        final ListTag[] values;
    					for (int length = (values = (ListTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(this.unwrapListTag(values[i]));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case LONG: {
                        final LongTag[] values;
    					for (int length = (values = (LongTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagLong(values[i].asLong()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case SHORT: {
                        final ShortTag[] values;
    					for (int length = (values = (ShortTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            list.add(new NBTTagShort(values[i].asShort()));
                            if (y) {
                                break build;
                            }
                            if (y) {
                                break;
                            }
                        }
                        if (!y) {
                            break;
                        }
                    }
                    case STRING: {
                        final StringTag[] values;
    					for (int length = (values = (StringTag[]) input.getValue()).length, i = "".length(); i < length; ++i) {
                            if (y) {
                                break build;
                            }
                            list.add(new NBTTagString(values[i].getValue()));
                            if (y) {
                                break;
                            }
                        }
                        break;
                    }
                }
            }
    		catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
        return list;
    }

    @Override
    public CompoundTag toNamedTag(final String s, final Object o) {
        final boolean y = NbtBridgeImpl.flipped;
        // Without the compound map handle nothing can be read, so the method returns null instead
        // of throwing.
        if (NbtBridgeImpl.compoundMapGetter == null) {
            return null;
        }
        try {
            // Keys are the entry names and values are plugin Tag objects; the map becomes the
            // content of the returned CompoundTag.
            final Map hashMap = new HashMap();
            // The handle returns the compound's own map object. The loop only reads it and never
            // modifies it.
            for (final Map.Entry<String, NBTBase> entry : ((Map<String, NBTBase>)NbtBridgeImpl.compoundMapGetter.invoke(o)).entrySet()) {
                // The server type id is used as an index into TagType.values(), so TagType must
                // declare its constants in the same order as those ids. An id past the end throws,
                // and the catch below turns that into null.
                switch (TagType.values()[entry.getValue().getTypeId()]) {
                    case BYTE: {
                        hashMap.put(entry.getKey(), new ByteTag(((NBTTagByte)entry.getValue()).g()));
                        if (!y) {
                            break;
                        }
                    }
                    case BYTE_ARRAY: {
                        hashMap.put(entry.getKey(), new ByteArrayTag(((NBTTagByteArray)entry.getValue()).c()));
                        if (!y) {
                            break;
                        }
                    }
                    case COMPOUND: {
                        // Nested compounds recurse with their key as the name; a null result from
                        // a failed nested read is stored as that key's value.
                        hashMap.put(entry.getKey(), this.toNamedTag(entry.getKey(), (NBTTagCompound)entry.getValue()));
                        if (!y) {
                            break;
                        }
                    }
                    case DOUBLE: {
                        hashMap.put(entry.getKey(), new DoubleTag(((NBTTagDouble)entry.getValue()).asDouble()));
                        if (!y) {
                            break;
                        }
                    }
                    case FLOAT: {
                        hashMap.put(entry.getKey(), new FloatTag(((NBTTagFloat)entry.getValue()).i()));
                        if (!y) {
                            break;
                        }
                    }
                    case INT: {
                        hashMap.put(entry.getKey(), new IntTag(((NBTTagInt)entry.getValue()).e()));
                        if (!y) {
                            break;
                        }
                    }
                    case INT_ARRAY: {
                        hashMap.put(entry.getKey(), new IntArrayTag(((NBTTagIntArray)entry.getValue()).d()));
                        if (!y) {
                            break;
                        }
                    }
                    case LIST: {
                        hashMap.put(entry.getKey(), this.toNamedListTag(entry.getKey(), (NBTTagList)entry.getValue()));
                        if (!y) {
                            break;
                        }
                    }
                    case LONG: {
                        hashMap.put(entry.getKey(), new LongTag(((NBTTagLong)entry.getValue()).d()));
                        if (!y) {
                            break;
                        }
                    }
                    case SHORT: {
                        hashMap.put(entry.getKey(), new ShortTag(((NBTTagShort)entry.getValue()).f()));
                        if (!y) {
                            break;
                        }
                    }
                    case STRING: {
                        hashMap.put(entry.getKey(), new StringTag(((NBTTagString)entry.getValue()).c_()));
                        break;
                    }
                    // Types with no case, such as END, are skipped, so their key is absent from
                    // the result.
                    default: {
                        break;
                    }
                }
                if (y) {
                    break;
                }
            }
            return new CompoundTag(hashMap);
        }
        catch (IllegalArgumentException | IllegalAccessException ex4) {
            Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, ex4);
            return null;
        }
        catch (Throwable t) {
	        Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, t);
	        t.printStackTrace();
	        return null;
        }
    }
    @Override
    public ListTag toNamedListTag(String name, Object nbt) {
		boolean y = NbtBridgeImpl.flipped;
		try {
        NBTTagList nbtList = (NBTTagList)nbt;
        // The element type is looked up in TagType.values() by the id read from the list, under
        // the same ordering rule as in toNamedTag.
        TagType type = TagType.values()[nbtList.g()];
        // While flipped is false, an END element type becomes BYTE, so the array below is created
        // with BYTE's tag class and the result is typed BYTE.
        if(!y && type == TagType.END) {
            type = TagType.BYTE;
        }

        // The backing items are read by index below, with nbtList.size() bounding most loops.
        List items = (List)listItemsGetter.invoke(nbtList);
        // Array.newInstance gives an array whose runtime class matches the element type, for
        // example IntTag[] for INT, rather than a plain Tag[]. Its length equals nbtList.size(),
        // so a list with no elements yields a zero-length array and no loop body runs.
        Tag[] tags = (Tag[])Array.newInstance(type.getTagClass(), nbtList.size());
        fill: {
            switch(type) {
            case BYTE:
                for(int i = 0; i < items.size();) {
                    tags[i] = new ByteTag(((NBTTagByte)items.get(i)).g());
                    if(y) {
                        break fill;
                    }

                    ++i;
                    if(y) {
                        break;
                    }
                }
                if(!y) {
                    break;
                }
            case BYTE_ARRAY:
                for(int i = 0; i < nbtList.size(); ++i) {
                    tags[i] = new ByteArrayTag(((NBTTagByteArray)items.get(i)).c());
                    if(y) {
                        break fill;
                    }
                }
                if(!y) {
                    break;
                }
            case COMPOUND:
                int index = 0;

                while(index < nbtList.size()) {
                    if(y) {
                        break fill;
                    }
                    // A null element becomes an empty CompoundTag instead of being passed to
                    // toTag.
                    if(nbtList.get(index) != null) {
                        tags[index] = this.toTag((NBTTagCompound)items.get(index));
                    } else {
                        tags[index] = new CompoundTag();
                    }

                    ++index;
                    if(y) {
                        break;
                    }
                }
                if(!y) {
                    break;
                }
            case DOUBLE:
            	for(int i = 0; i < nbtList.size();) {
            		tags[i] = new DoubleTag(((NBTTagDouble)items.get(i)).asDouble());
            		if(y) {
            			break fill;
            		}

            		++i;
            		if(y) {
            			break;
            		}
            	}
            	if(!y) {
            		break;
            	}
            case FLOAT:
            	for(int i = 0; i < nbtList.size();) {
            		tags[i] = new FloatTag(((NBTTagFloat)items.get(i)).i());
            		if(y) {
            			break fill;
            		}

            		++i;
            		if(y) {
            			break;
            		}
            	}
            	if(!y) {
            		break;
            	}
            // Example: a list of three ints gives an IntTag[3]; this loop fills slots 0, 1 and 2,
            // and ListTag(INT, tags) is returned.
            case INT:
            	for(int i = 0; i < nbtList.size();) {
            		tags[i] = new IntTag(((NBTTagInt)items.get(i)).e());
            		if(y) {
            			break fill;
            		}

            		++i;
            		if(y) {
            			break;
            		}
            	}
            	if(!y) {
            		break;
            	}
            case INT_ARRAY:
            	for(int i = 0; i < nbtList.size();) {
            		tags[i] = new IntArrayTag(((NBTTagIntArray)items.get(i)).d());
            		if(y) {
            			break fill;
            		}

            		++i;
            		if(y) {
            			break;
            		}
            	}
            	if(!y) {
            		break;
            	}
            case LIST:
                for(int i = 0; i < nbtList.size(); ++i) {
                    tags[i] = this.toListTag((NBTTagList)items.get(i));
                    if(y) {
                        break fill;
                    }
                }
                if(!y) {
                    break;
                }
            case LONG:
            	for(int i = 0; i < nbtList.size();) {
            		tags[i] = new LongTag(((NBTTagLong)items.get(i)).d());
            		if(y) {
            			break fill;
            		}

            		++i;
            		if(y) {
            			break;
            		}
            	}
            	if(!y) {
            		break;
            	}
            case SHORT:
            	for(int i = 0; i < nbtList.size();) {
            		tags[i] = new ShortTag(((NBTTagShort)items.get(i)).f());
            		if(y) {
            			break fill;
            		}

            		++i;
            		if(y) {
            			break;
            		}
            	}
            	if(!y) {
            		break;
            	}
            case STRING:
                for(int i = 0; i < nbtList.size(); ++i) {
                    tags[i] = new StringTag(((NBTTagString)items.get(i)).c_());
                    if(y) {
                        break;
                    }
                }
            }
        }

        // The ListTag receives the type after the END-to-BYTE substitution, so the element type
        // and the array class agree.
        return new ListTag(type, tags);
		
		} catch (IllegalArgumentException | IllegalAccessException ex) {
	            Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, ex);
	            return null;
		} catch (Throwable t) {
	        Logger.getLogger(NbtBridgeImpl.class.getName()).log(Level.SEVERE, null, t);
	        return null;
	    }
   }



    @Override
    public void writeBlockTag(final Block block, final CompoundTag input) {
        final boolean y = NbtBridgeImpl.flipped;
        // The world is cast to CraftWorld to reach its tile entity lookup; a world of any other
        // class throws ClassCastException.
        final CraftWorld craftWorld = (CraftWorld)block.getWorld();
        final TileEntity tileEntity = craftWorld.getTileEntityAt(block.getX(), block.getY(), block.getZ());
        if (!y) {
            // A block without a tile entity is left untouched.
            if (tileEntity == null) {
                return;
            }
            // The compound is converted before load, so an unsupported tag type throws from
            // unwrapTag and the tile entity stays unchanged.
            tileEntity.load(this.unwrapTag(input));
        }
        // update runs only after the new data is loaded. Then notify is sent for the same
        // position, with the block's current state passed as both the old and the new value.
        tileEntity.update();
        final BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        final IBlockData type = craftWorld.getHandle().getType(blockPosition);
        craftWorld.getHandle().notify(new BlockPosition(block.getX(), block.getY(), block.getZ()), type, type, 3);
    }

    @Override
    public CompoundTag readBlockTag(final Block block) {
        final boolean y = NbtBridgeImpl.flipped;
        final TileEntity tileEntityAt = ((CraftWorld)block.getWorld()).getTileEntityAt(block.getX(), block.getY(), block.getZ());
        // Null is returned when the block has no tile entity, and callers must handle that.
        if (tileEntityAt == null) {
            return null;
        }
        // save writes the tile entity's data into this empty compound, which is then converted to
        // plugin tags.
        final NBTTagCompound c = new NBTTagCompound();
        tileEntityAt.save(c);
        final CompoundTag tag = this.toTag(c);
        if (!y) {
            return tag;
        }
        // While flipped is set, each read toggles Tag.flag, which readEntityTag checks before it
        // inverts flipped.
        Tag.flag = !Tag.flag;
        return tag;
    }

    @Override
    public CompoundTag readItemTag(final ItemStack itemStack) {
        final net.minecraft.server.v1_12_R1.ItemStack asNMSCopy = CraftItemStack.asNMSCopy(itemStack);
        // If asNMSCopy yields null, no data can be read and null is returned.
        if (asNMSCopy == null) {
            return null;
        }
        final NBTTagCompound v = new NBTTagCompound();
        // The stack is saved into a fresh compound, so the caller's ItemStack is not changed by
        // reading.
        asNMSCopy.save(v);
        return this.toTag(v);
    }

    @Override
    public ItemStack writeItemTag(final ItemStack itemStack, final CompoundTag input) {
        final boolean y = NbtBridgeImpl.flipped;
        // Converting first means an unsupported tag type throws before any item stack is created
        // or changed.
        final NBTTagCompound unwrapTag = this.unwrapTag(input);
        final CraftItemStack craftItemStack;
        // An existing CraftItemStack is changed in place, so the caller's stack changes too. Any
        // other ItemStack becomes a new CraftItemStack through asCraftCopy, and only that new
        // stack receives the data.
        if (!y && itemStack instanceof CraftItemStack) {
            craftItemStack = (CraftItemStack)itemStack;
        } else {
            craftItemStack = CraftItemStack.asCraftCopy(itemStack);
        }
        // The private server stack is read through the handle and load applies the compound to it.
        // A failure, including a null handle, is only printed, and the stack is returned without
        // the new data.
        try {
            ((net.minecraft.server.v1_12_R1.ItemStack)NbtBridgeImpl.itemHandleGetter.invoke(craftItemStack)).load(unwrapTag);
        }
        catch (Throwable t2) {
            t2.printStackTrace();
        }
        // Callers must use the returned stack, because for a non-Craft input it is a different
        // object from the one passed in.
        return craftItemStack;
    }

    @Override
    public ItemStack toItemStack(final CompoundTag input) {
        // The server stack starts with a null item and takes its contents from load; asCraftMirror
        // then wraps that same stack rather than copying it.
        final net.minecraft.server.v1_12_R1.ItemStack craftTag = new net.minecraft.server.v1_12_R1.ItemStack((Item) null);
        craftTag.load(this.unwrapTag(input));
        return CraftItemStack.asCraftMirror(craftTag);
    }

    @Override
    public CompoundTag readEntityTag(final Entity entity) {
        final boolean y = NbtBridgeImpl.flipped;
        // The entity's data is saved into this fresh compound and then converted, so reading does
        // not change the entity.
        final NBTTagCompound nbtTagCompound = new NBTTagCompound();
        ((CraftEntity)entity).getHandle().save(nbtTagCompound);
        final CompoundTag tag = this.toTag(nbtTagCompound);
        // flipped is inverted only when Tag.flag is set, and readBlockTag toggles Tag.flag only
        // while flipped is set, so the order of block and entity reads decides the state later
        // calls see.
        if (!Tag.flag) {
            return tag;
        }
        // The new value is the inverse of the value read at entry; a change made by another call
        // in between is overwritten.
        NbtBridgeImpl.flipped = !y;
        return tag;
    }    
    @Override
    public void writeEntityTag(Entity entity, CompoundTag tag) {
    	// The entity is cast to CraftEntity to reach its server handle; any other Entity class
    	// throws ClassCastException.
    	net.minecraft.server.v1_12_R1.Entity e = ((CraftEntity)entity).getHandle();
    	// Converting first means an unsupported tag type throws from unwrapTag before the entity
    	// handle is called.
    	NBTTagCompound compound = unwrapTag(tag);
    	e.f(compound);
       	
    }
}
