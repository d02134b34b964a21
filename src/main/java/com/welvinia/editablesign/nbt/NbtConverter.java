/*
 * Converts between the plugin's own tag tree (CompoundTag, ListTag and the typed value tags) and
 * the server's NBT classes, and uses that to read and write the NBT of tile-entity blocks, item
 * stacks and entities. Reading walks the server objects in toNamedTag and toNamedListTag. It
 * reaches their private backing map, list and item fields through method handles built once in the
 * static initializer. Writing rebuilds fresh server tags in unwrapTag and unwrapListTag, which the
 * write methods hand to the block, item or entity. The three handles are shared static state: one
 * that could not be built stays null, and the methods that use it then return null or give back
 * the stack without the new tag.
 */
package com.welvinia.editablesign.nbt;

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

import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.Item;
import net.minecraft.server.v1_8_R3.NBTBase;
import net.minecraft.server.v1_8_R3.NBTTagByte;
import net.minecraft.server.v1_8_R3.NBTTagByteArray;
import net.minecraft.server.v1_8_R3.NBTTagCompound;
import net.minecraft.server.v1_8_R3.NBTTagDouble;
import net.minecraft.server.v1_8_R3.NBTTagFloat;
import net.minecraft.server.v1_8_R3.NBTTagInt;
import net.minecraft.server.v1_8_R3.NBTTagIntArray;
import net.minecraft.server.v1_8_R3.NBTTagList;
import net.minecraft.server.v1_8_R3.NBTTagLong;
import net.minecraft.server.v1_8_R3.NBTTagShort;
import net.minecraft.server.v1_8_R3.NBTTagString;
import net.minecraft.server.v1_8_R3.TileEntity;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class NbtConverter implements TagConverter {

    /**
     * Getter for the private map field inside NBTTagCompound, whose field name is the first
     * decoded name; null if the lookup failed.
     */
    private static final MethodHandle compoundMapHandle;

    /**
     * Getter for the private element list inside NBTTagList, whose field name is the third decoded
     * name; null if the lookup failed.
     */
    private static final MethodHandle listValueHandle;

    /**
     * Getter for the server ItemStack held inside a CraftItemStack, whose field name is the second
     * decoded name; writeItemTag uses it to change that stack in place.
     */
    private static final MethodHandle itemTagHandle;

    static {
        // Decoded names are indexed 0 for the compound map, 1 for the item field and 2 for the
        // list field, which is why the lookups below use 0, 2, 1 in that order.
        final String[] names = decodeNames("");
        // Each getter starts null and stays null when its lookup throws, so one failure does not
        // stop the other two handles from being built.
        MethodHandle compoundGetter = null, listGetter = null, itemGetter = null;
        try {
            final Field f = NBTTagCompound.class.getDeclaredField(names[0]);
            // The fields are private, so access must be opened before unreflectGetter, or it would
            // throw IllegalAccessException.
            f.setAccessible(true);
            compoundGetter = MethodHandles.lookup().unreflectGetter(f);
        } catch (final NoSuchFieldException | SecurityException e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);
        } catch (final IllegalAccessException ex) {
            ex.printStackTrace();
        }
        // Assigned outside the try so the final static field is set exactly once whether or not
        // the lookup succeeded.
        compoundMapHandle = compoundGetter;
        try {
            final Field f = NBTTagList.class.getDeclaredField(names[2]);
            f.setAccessible(true);
            listGetter = MethodHandles.lookup().unreflectGetter(f);
        } catch (final NoSuchFieldException | SecurityException e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);
        } catch (final IllegalAccessException ex) {
            ex.printStackTrace();
        }
        listValueHandle = listGetter;

        try {
            final Field f = CraftItemStack.class
                    .getDeclaredField(names[1]);
            f.setAccessible(true);
            itemGetter = MethodHandles.lookup().unreflectGetter(f);
        } catch (final NoSuchFieldException | SecurityException e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);
        } catch (final IllegalAccessException ex) {
            ex.printStackTrace();
        }
        itemTagHandle = itemGetter;
    }

    // Splits the packed string into length-prefixed segments and unmasks each one
    private static String[] decodeNames(final String packed) {
        // Room for exactly three names; a packed string holding more segments would overflow this
        // array.
        final String[] names = new String[3];
        int count = 0;
        // The first segment has a fixed length of 3; every later length is read from the single
        // character just before its segment.
        int length = 3;
        int pos = -1;
        while (true) {
            // Steps over the length character, or, on the first pass, from -1 to 0. Example: the
            // first segment spans chars 0 to 2, its length char is at 3, and the second segment
            // starts at 4.
            pos++;
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // The mask depends on the position within the segment, not in the whole string, so
                // it restarts at every segment; position 7 reuses the value of position 0.
                chars[k] = (char) (chars[k] ^ mask(k));
            }
            // Interned so the names are shared string instances.
            names[count++] = new String(chars).intern();
            // Parsing ends once the position reaches the end of the packed string, so the string
            // must end exactly after a segment.
            if ((pos += length) >= packed.length()) {
                return names;
            }
            length = packed.charAt(pos);
        }
    }

    private static int mask(final int index) {
        // Seven fixed values repeat in a cycle selected by index modulo 7.
        switch (index % 7) {
            case 0:
                return 59;
            case 1:
                return 17;
            case 2:
                return 56;
            case 3:
                return 92;
            case 4:
                return 98;
            case 5:
                return 80;
            default:
                return 72;
        }
    }

    @Override
    public Object unwrapTag(final CompoundTag c) {
        // Builds a new server compound, so the source tree is only read, and an empty source map
        // gives an empty compound.
        final NBTTagCompound answer = new NBTTagCompound();
        for (final Map.Entry<String, Tag> e : c.getValue().entrySet()) {
            final NBTBase tag;
            final String name = e.getKey();
            final Tag val = e.getValue();
            // Each value is cast to the class matching its reported type; a tag whose class
            // disagrees with getType fails with ClassCastException.
            switch (val.getType()) {
                case BYTE:
                    tag = new NBTTagByte(((ByteTag) val).getValue());
                    break;
                case BYTE_ARRAY:
                    tag = new NBTTagByteArray(((ByteArrayTag) val).getValue());
                    break;
                case COMPOUND:
                    // Nested compounds recurse, so depth is limited only by the call stack.
                    tag = (NBTTagCompound) unwrapTag((CompoundTag) val);
                    break;
                case DOUBLE:
                    tag = new NBTTagDouble(((DoubleTag) val).getValue());
                    break;
                case FLOAT:
                    tag = new NBTTagFloat(((FloatTag) val).getValue());
                    break;
                case INT:
                    tag = new NBTTagInt(((IntTag) val).getValue());
                    break;
                case INT_ARRAY:
                    tag = new NBTTagIntArray(((IntArrayTag) val).getValue());
                    break;
                case LIST:
                    tag = unwrapListTag((ListTag) val);
                    break;
                case LONG:
                    tag = new NBTTagLong(((LongTag) val).getValue());
                    break;
                case SHORT:
                    tag = new NBTTagShort(((ShortTag) val).getValue());
                    break;
                case STRING:
                    tag = new NBTTagString(((StringTag) val).getValue());
                    break;
                default:
                    // Any type outside these eleven, such as END, aborts the whole conversion
                    // rather than skipping the entry.
                    throw new IllegalArgumentException();
            }
            // Entries keep their original keys; the source map's iteration order decides insertion
            // order.
            answer.set(name, tag);
        }
        return answer;
    }

    @Override
    public NBTTagList unwrapListTag(final ListTag t) {

        final NBTTagList list = new NBTTagList();
        // The value array is cast to the array class of the declared element type, so the array
        // must have been created with exactly that component class.
        switch (t.getElementType()) {
            case BYTE:
                for (final ByteTag e : (ByteTag[]) t.getValue()) {
                    list.add(new NBTTagByte(e.getValue()));
                }
                break;
            case BYTE_ARRAY:
                for (final ByteArrayTag e : (ByteArrayTag[]) t
                        .getValue()) {
                    list.add(new NBTTagByteArray(e.getValue()));
                }
                break;
            case COMPOUND:
                for (final CompoundTag e : (CompoundTag[]) t
                        .getValue()) {
                    list.add((NBTTagCompound) unwrapTag(e));
                }
                break;
            case DOUBLE:
                for (final DoubleTag e : (DoubleTag[]) t.getValue()) {
                    list.add(new NBTTagDouble(e.getValue()));
                }
                break;
            case FLOAT:
                for (final FloatTag e : (FloatTag[]) t.getValue()) {
                    list.add(new NBTTagFloat(e.getValue()));
                }
                break;
            case INT:
                for (final IntTag e : (IntTag[]) t.getValue()) {
                    list.add(new NBTTagInt(e.getValue()));
                }
                break;
            case INT_ARRAY:
                for (final IntArrayTag e : (IntArrayTag[]) t
                        .getValue()) {
                    list.add(new NBTTagIntArray(e.getValue()));
                }
                break;
            case LIST:
                for (final ListTag e : (ListTag[]) t.getValue()) {
                    // Nested lists recurse through this method, keeping their own element types.
                    list.add((NBTBase) this.unwrapListTag(e));
                }
                break;
            case LONG:
                for (final LongTag e : (LongTag[]) t.getValue()) {
                    list.add(new NBTTagLong(e.getValue()));
                }
                break;
            case SHORT:
                for (final ShortTag e : (ShortTag[]) t.getValue()) {
                    list.add(new NBTTagShort(e.getValue()));
                }
                break;
            case STRING:
                for (final StringTag e : (StringTag[]) t
                        .getValue()) {
                    list.add(new NBTTagString(e
                            .getValue()));
                }
                break;
            default:
                // An element type with no case here, such as END, produces an empty list and no
                // error.
                break;
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompoundTag toNamedTag(final String name, final Object base) {
        // Without the compound map getter nothing can be read, so the result is null instead of an
        // exception.
        if (compoundMapHandle == null) {
            return null;
        }
        try {
            // The name parameter is not stored; the result holds only the converted entries.
            final Map<String, Tag> map = new HashMap<>();
            for (final Map.Entry<String, NBTBase> e : ((Map<String, NBTBase>) compoundMapHandle
                    .invoke(base)).entrySet()) {
                final String key = e.getKey();
                final NBTBase b = e.getValue();
                // Relies on TagType constants being declared in the same order as the numeric NBT
                // type ids, so the ordinal picks the matching type.
                switch (TagType.values()[b.getTypeId()]) {
                    case BYTE:
                        map.put(key, new ByteTag(((NBTTagByte) b).f()));
                        break;
                    case BYTE_ARRAY:
                        map.put(key,
                                new ByteArrayTag(((NBTTagByteArray) b).c()));
                        break;
                    case COMPOUND:
                        // Nested compounds recurse with the entry key as their name.
                        map.put(key, toNamedTag(key, (NBTTagCompound) b));
                        break;
                    case DOUBLE:
                        map.put(key, new DoubleTag(((NBTTagDouble) b).g()));
                        break;
                    case FLOAT:
                        map.put(key, new FloatTag(((NBTTagFloat) b).h()));
                        break;
                    case INT:
                        map.put(key, new IntTag(((NBTTagInt) b).d()));
                        break;
                    case INT_ARRAY:
                        map.put(key, new IntArrayTag(((NBTTagIntArray) b).c()));
                        break;
                    case LIST:
                        map.put(key, toNamedListTag(key, (NBTTagList) b));
                        break;
                    case LONG:
                        map.put(key, new LongTag(((NBTTagLong) b).c()));
                        break;
                    case SHORT:
                        map.put(key, new ShortTag(((NBTTagShort) b).e()));
                        break;
                    case STRING:
                        map.put(key, new StringTag(((NBTTagString) b).a_()));
                        break;
                    default:
                        // Entries whose type has no case here are left out of the result map
                        // rather than failing the call.
                        break;
                }
            }
            return new CompoundTag(map);
        } catch (final IllegalArgumentException | IllegalAccessException e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);
        } catch (Throwable e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings({
        "unchecked",
        "ConstantConditions"
    })
    @Override
    public ListTag toNamedListTag(final String name, final Object base) {
        try {
            final NBTTagList nbt = (NBTTagList) base;
            // The list's element type id is mapped to a TagType by ordinal, as in toNamedTag.
            TagType type = TagType.values()[nbt.f()];
            // A list that reports END gets BYTE instead, so an array of a real tag class can still
            // be created below and the result has a usable element type.
            if (type == TagType.END) {
                type = TagType.BYTE;
            }
            final List<NBTBase> list = (List<NBTBase>) listValueHandle
                    .invoke(nbt);
            // The array is created with the element class itself, not Tag, so unwrapListTag can
            // later cast it to that class's array type.
            final Tag[] t = (Tag[]) Array.newInstance(type
                    .getTagClass(), nbt.size());
            switch (type) {
                case BYTE:
                    // Only this loop bounds on the backing list; the other cases use nbt.size(),
                    // which is also the array length.
                    for (int i = 0; i < list.size(); i++) {
                        t[i] = new ByteTag(((NBTTagByte) list.get(i)).f());
                    }
                    break;
                case BYTE_ARRAY:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new ByteArrayTag(((NBTTagByteArray) list.get(i))
                                .c());
                    }
                    break;
                case COMPOUND:
                    for (int i = 0; i < nbt.size(); i++) {
                        // A null entry becomes an empty CompoundTag, so the array has no null
                        // slots for compound lists.
                        if (nbt.get(i) == null) {
                            t[i] = new CompoundTag();
                        } else {
                            t[i] = toTag(list.get(i));
                        }
                    }
                    break;
                case DOUBLE:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new DoubleTag(((NBTTagDouble) list.get(i)).g());
                    }
                    break;
                case FLOAT:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new FloatTag(((NBTTagFloat) list.get(i)).h());
                    }
                    break;
                case INT:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new IntTag(((NBTTagInt) list.get(i)).d());
                    }
                    break;
                case INT_ARRAY:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new IntArrayTag(((NBTTagIntArray) list.get(i))
                                .c());
                    }
                    break;
                case LIST:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = toListTag((NBTTagList) list.get(i));
                    }
                    break;
                case LONG:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new LongTag(((NBTTagLong) list.get(i)).c());
                    }
                    break;
                case SHORT:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new ShortTag(((NBTTagShort) list.get(i)).e());
                    }
                    break;
                case STRING:
                    for (int i = 0; i < nbt.size(); i++) {
                        t[i] = new StringTag(((NBTTagString) list.get(i))
                                .a_());
                    }
                    break;
                default:
                    break;
            }
            // The result keeps the adjusted type, so a list read as END comes back typed BYTE.
            return new ListTag(type, t);
        } catch (final IllegalArgumentException | IllegalAccessException e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);

        } catch (Throwable e) {
            Logger.getLogger(NbtConverter.class.getName()).log(Level.SEVERE,
                    null, e);
        }
        return null;
    }

    @Override
    public void writeBlockTag(final Block b, final CompoundTag t) {
        final CraftWorld cw = (CraftWorld) b.getWorld();
        final TileEntity e = cw.getTileEntityAt(b.getX(), b.getY(), b.getZ());
        // Blocks without a tile entity have no NBT to write, so the call does nothing.
        if (e == null) {
            return;
        }

        // The tag is converted to a new server compound before being applied; an unknown tag type
        // throws here and nothing is applied.
        e.a((NBTTagCompound) unwrapTag(t));
        e.update();
        final BlockPosition bp = new BlockPosition(b.getX(), b.getY(), b.getZ());
        cw.getHandle().getType(bp);
        // Calls notify on the world handle with the block's position after the tile entity has
        // been updated.
        cw.getHandle().notify(new BlockPosition(b.getX(), b.getY(), b
                .getZ())
        );
    }

    @Override
    public CompoundTag readBlockTag(final Block b) {
        final CraftWorld cw = (CraftWorld) b.getWorld();
        final TileEntity e = cw.getTileEntityAt(b.getX(), b.getY(), b.getZ());
        // Returns null, not an empty tag, for blocks without a tile entity.
        if (e == null) {
            return null;
        }
        // A fresh compound is passed in to be filled, then converted to the plugin's tree.
        final NBTTagCompound tag = new NBTTagCompound();
        e.b(tag);
        return toTag(tag);
    }

    @Override
    public CompoundTag readItemTag(final ItemStack i) {
        final net.minecraft.server.v1_8_R3.ItemStack w = CraftItemStack
                .asNMSCopy(i);
        // When no server copy is made, null is returned rather than an empty tag.
        if (w == null) {
            return null;
        }
        final NBTTagCompound tag = new NBTTagCompound();
        w.save(tag);
        return toTag(tag);
    }

    @Override
    public ItemStack writeItemTag(final ItemStack original, final CompoundTag c) {
        // Converted before the try block, so conversion errors reach the caller instead of being
        // printed.
        final NBTTagCompound comp = (NBTTagCompound) unwrapTag(c);
        // A CraftItemStack argument is used directly and so is modified in place; any other stack
        // is copied first and the original is left as it was.
        final CraftItemStack itemStack = original instanceof CraftItemStack
                ? (CraftItemStack) original
                : CraftItemStack.asCraftCopy(original);
        try {
            net.minecraft.server.v1_8_R3.ItemStack s = (net.minecraft.server.v1_8_R3.ItemStack) itemTagHandle
                    .invoke(itemStack);
            // Works on the server stack held inside the CraftItemStack, so the change shows
            // through the returned stack without building a new one.
            s.c(comp);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return itemStack;
    }

    @Override
    public ItemStack toItemStack(final CompoundTag i) {
        // Starts from a stack with a null item so that all of its state comes from the compound
        // applied next.
        final net.minecraft.server.v1_8_R3.ItemStack nms = new net.minecraft.server.v1_8_R3.ItemStack(
                (Item) null
        );
        nms.c((NBTTagCompound) unwrapTag(i));
        // Wraps the server stack as a mirror, so the result is backed by that new server stack.
        return CraftItemStack.asCraftMirror(nms);
    }

    @Override
    public CompoundTag readEntityTag(final Entity e) {
        // Only entities backed by CraftEntity are supported; any other Entity fails this cast.
        final net.minecraft.server.v1_8_R3.Entity ent = ((CraftEntity) e)
                .getHandle();
        // Filled by the entity, then converted, giving a detached snapshot of its state.
        final NBTTagCompound tag = new NBTTagCompound();
        ent.e(tag);
        return toTag(tag);
    }

    @Override
    public void writeEntityTag(final Entity e, final CompoundTag ct) {
        ((CraftEntity) e).getHandle().f(
                (NBTTagCompound) unwrapTag(ct)
        );
    }
}
