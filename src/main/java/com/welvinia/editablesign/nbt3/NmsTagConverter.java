package com.welvinia.editablesign.nbt3;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.IBlockData;
import net.minecraft.server.v1_11_R1.Item;
import net.minecraft.server.v1_11_R1.NBTBase;
import net.minecraft.server.v1_11_R1.NBTTagByte;
import net.minecraft.server.v1_11_R1.NBTTagByteArray;
import net.minecraft.server.v1_11_R1.NBTTagCompound;
import net.minecraft.server.v1_11_R1.NBTTagDouble;
import net.minecraft.server.v1_11_R1.NBTTagFloat;
import net.minecraft.server.v1_11_R1.NBTTagInt;
import net.minecraft.server.v1_11_R1.NBTTagIntArray;
import net.minecraft.server.v1_11_R1.NBTTagList;
import net.minecraft.server.v1_11_R1.NBTTagLong;
import net.minecraft.server.v1_11_R1.NBTTagShort;
import net.minecraft.server.v1_11_R1.NBTTagString;
import net.minecraft.server.v1_11_R1.TileEntity;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class NmsTagConverter implements TagConverter {

    private final static MethodHandle compoundValueGetter;
    private final static MethodHandle listValueGetter;
    private final static MethodHandle itemHandleGetter;

    public static boolean traceEnabled;

    static {
        final String[] names = new String[3];
        int nameIndex = 0;

        // Decode the names of the reflectively accessed fields
        final String namesSrc = "";
        final int namesSrcLen = namesSrc.length();
        int pos = -1;
        int chunkLen = '\u0006';

        while (true) {
            pos++;
            final char[] xstr = namesSrc.substring(pos, pos + chunkLen).toCharArray();
            for (int idx = 0, xlen = xstr.length; idx < xlen; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 33;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                xstr[idx] ^= mask;
            }
            names[nameIndex++] = new String(xstr).intern();
            if ((pos += chunkLen) >= namesSrcLen) {
                break;
            }
            chunkLen = namesSrc.charAt(pos);
        }

        MethodHandle temp = null;
        try {
            final Field f = NBTTagCompound.class.getDeclaredField(names[1]);

            f.setAccessible(true);
            temp = MethodHandles.lookup().unreflectGetter(f);
        } catch (NoSuchFieldException | SecurityException e) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, e);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();;
        }
        compoundValueGetter = temp;
        temp = null;
        try {
            final Field f = NBTTagList.class.getDeclaredField(names[2]);

            f.setAccessible(true);
            temp = MethodHandles.lookup().unreflectGetter(f);
        } catch (NoSuchFieldException | SecurityException e) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, e);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();;
        }
        listValueGetter = temp;
        temp = null;
        try {
            final Field f = CraftItemStack.class.getDeclaredField(names[0]);

            f.setAccessible(true);
            temp = MethodHandles.lookup().unreflectGetter(f);
        } catch (NoSuchFieldException | SecurityException e) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, e);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();;
        }
        itemHandleGetter = temp;
    }

    @Override
    public NBTTagCompound unwrapTag(final CompoundTag compundTag) {
        NBTTagCompound tag = new NBTTagCompound();

        final boolean trace = traceEnabled;
        for (Iterator<Map.Entry<String, Tag>> it = compundTag.getValue().entrySet().iterator(); it
                .hasNext();) {
            final Map.Entry<String, Tag> i = it.next();

            final String key = i.getKey();
            final Tag v = i.getValue();
            NBTBase vv;
            switch (v.getType()) {
                case BYTE:
                    vv = new NBTTagByte(((ByteTag) v).byteValue());
                    if (!trace)
                        break;
                case BYTE_ARRAY:
                    vv = new NBTTagByteArray(((ByteArrayTag) v).getValue());
                    if (!trace)
                        break;
                case COMPOUND:
                    vv = unwrapTag((CompoundTag) v);
                    if (!trace)
                        break;
                case DOUBLE:
                    vv = new NBTTagDouble(((DoubleTag) v).doubleValue());
                    if (!trace)
                        break;
                case FLOAT:
                    vv = new NBTTagFloat(((FloatTag) v).floatValue());
                    if (!trace)
                        break;
                case INT:
                    vv = new NBTTagInt(((IntTag) v).intValue());
                    if (!trace)
                        break;
                case INT_ARRAY:
                    vv = new NBTTagIntArray(((IntArrayTag) v).getValue());
                    if (!trace)
                        break;
                case LIST:
                    vv = unwrapListTag((ListTag) v);
                    if (!trace)
                        break;
                case LONG:
                    vv = new NBTTagLong(((LongTag) v).longValue());
                    if (!trace)
                        break;
                case SHORT:
                    vv = new NBTTagShort(((ShortTag) v).shortValue());
                    if (!trace)
                        break;
                case STRING:
                    vv = new NBTTagString(((StringTag) v).getValue());
                    if (!trace)
                        break;
                default:
                    throw new IllegalArgumentException();
            }
            tag.set(key, vv);
            if (trace)
                break;
        }

        return tag;
    }

    @Override
    public NBTTagList unwrapListTag(final ListTag listTag) {
        final boolean trace = traceEnabled;

        final NBTTagList tag = new NBTTagList();
        switch (listTag.getElementType()) {
            case BYTE:
                for (ByteTag i : (ByteTag[]) listTag.getValue()) {
                    tag.add(new NBTTagByte(i.byteValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case BYTE_ARRAY:
                for (ByteArrayTag i : (ByteArrayTag[]) listTag.getValue()) {
                    tag.add(new NBTTagByteArray(i.getValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case COMPOUND:
                for (CompoundTag i : (CompoundTag[]) listTag.getValue()) {
                    tag.add(unwrapTag(i));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case DOUBLE:
                for (DoubleTag i : (DoubleTag[]) listTag.getValue()) {
                    tag.add(new NBTTagDouble(i.doubleValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case FLOAT:
                for (FloatTag i : (FloatTag[]) listTag.getValue()) {
                    tag.add(new NBTTagFloat(i.floatValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case INT:
                for (IntTag i : (IntTag[]) listTag.getValue()) {
                    tag.add(new NBTTagInt(i.intValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case INT_ARRAY:
                for (IntArrayTag i : (IntArrayTag[]) listTag.getValue()) {
                    tag.add(new NBTTagIntArray(i.getValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case LIST:
                for (ListTag i : (ListTag[]) listTag.getValue()) {
                    tag.add(unwrapListTag(i));
                    if (trace)
                        return tag;
                }
                break;
            case LONG:
                for (LongTag i : (LongTag[]) listTag.getValue()) {
                    tag.add(new NBTTagLong(i.longValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case SHORT:
                for (ShortTag i : (ShortTag[]) listTag.getValue()) {
                    tag.add(new NBTTagShort(i.shortValue()));
                    if (trace)
                        return tag;
                }
                if (!trace)
                    break;
            case STRING:
                for (StringTag i : (StringTag[]) listTag.getValue()) {
                    if (trace)
                        return tag;
                    tag.add(new NBTTagString(i.getValue()));
                }
                break;
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompoundTag toNamedTag(final String name, final Object o) {
        final boolean trace = traceEnabled;
        if (compoundValueGetter == null) {
            return null;
        }
        try {
            final Map<String, Tag> m = new HashMap<>();

            for (Map.Entry<String, NBTBase> e : ((Map<String, NBTBase>) compoundValueGetter.invoke(o)).entrySet()) {
                final String key = e.getKey();
                final NBTBase inb = e.getValue();
                switch (TagType.values()[ inb.getTypeId()]) {
                    case BYTE:
                        m.put(key, new ByteTag(((NBTTagByte) inb).g()));
                        if (!trace)
                            break;
                    case BYTE_ARRAY:
                        m.put(key, new ByteArrayTag(((NBTTagByteArray) inb).c()));
                        if (!trace)
                            break;
                    case COMPOUND:
                        m.put(key, toNamedTag(key, (NBTTagCompound) inb));
                        if (!trace)
                            break;
                    case DOUBLE:
                        m.put(key, new DoubleTag(((NBTTagDouble) inb).asDouble()));
                        if (!trace)
                            break;
                    case FLOAT:
                        m.put(key, new FloatTag(((NBTTagFloat) inb).i()));
                        if (!trace)
                            break;
                    case INT:
                        m.put(key, new IntTag(((NBTTagInt) inb).e()));
                        if (!trace)
                            break;
                    case INT_ARRAY:
                        m.put(key, new IntArrayTag(((NBTTagIntArray) inb).d()));
                        if (!trace)
                            break;
                    case LIST:
                        m.put(key, toNamedListTag(key, (NBTTagList) inb));
                        if (!trace)
                            break;
                    case LONG:
                        m.put(key, new LongTag(((NBTTagLong) inb).d()));
                        if (!trace)
                            break;
                    case SHORT:
                        m.put(key, new ShortTag(((NBTTagShort) inb).f()));
                        if (!trace)
                            break;
                    case STRING:
                        m.put(key, new StringTag(((NBTTagString) inb).c_()));
                        break;
                    default:
                        // unsupported tag types are skipped
                        break;
                }
                if (trace)
                    break;
            }
            return new CompoundTag(m);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ListTag toNamedListTag(final String name, final Object o) {
        final boolean trace = traceEnabled;
        try {
            final NBTTagList l = (NBTTagList) o;
            TagType type = TagType.values()[l.g()];

            // an empty list has no element type yet
            if (!trace && type == TagType.END) {
                type = TagType.BYTE;
            }

            final List<NBTBase> lb = (List<NBTBase>) listValueGetter.invoke(l);
            final Tag[] tAr = (Tag[]) Array.newInstance(type.getTagClass(), l.size());

            final int size = l.size();
            convert:
            switch (type) {
                case BYTE:
                    for (int idx = 0; idx < lb.size(); idx++) {
                        tAr[idx] = new ByteTag(((NBTTagByte) lb.get(idx)).g());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case BYTE_ARRAY:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new ByteArrayTag(((NBTTagByteArray) lb.get(idx)).c());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case COMPOUND:
                    for (int idx = 0; idx < size; idx++) {
                        if (trace)
                            break convert;
                        if (l.get(idx) == null) {
                            tAr[idx] = new CompoundTag();
                        } else {
                            tAr[idx] = toTag((NBTTagCompound) lb.get(idx));
                        }
                    }
                    if (!trace)
                        break;
                case DOUBLE:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new DoubleTag(((NBTTagDouble) lb.get(idx)).asDouble());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case FLOAT:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new FloatTag(((NBTTagFloat) lb.get(idx)).i());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case INT:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new IntTag(((NBTTagInt) lb.get(idx)).e());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case INT_ARRAY:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new IntArrayTag(((NBTTagIntArray) lb.get(idx)).d());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case LIST:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = toListTag((NBTTagList) lb.get(idx));
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case LONG:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new LongTag(((NBTTagLong) lb.get(idx)).d());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case SHORT:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new ShortTag(((NBTTagShort) lb.get(idx)).f());
                        if (trace)
                            break convert;
                    }
                    if (!trace)
                        break;
                case STRING:
                    for (int idx = 0; idx < size; idx++) {
                        tAr[idx] = new StringTag(((NBTTagString) lb.get(idx)).c_());
                        if (trace)
                            break;
                    }
            }
            final ListTag lt = new ListTag(type, tAr);
            return lt;
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            Logger.getLogger(NmsTagConverter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    // --------------------------------------------------------------------
    @Override
    public void writeBlockTag(final Block block, final CompoundTag rawTag) {
        final CraftWorld world = (CraftWorld) block.getWorld();

        final boolean trace = traceEnabled;

        final TileEntity tileEntity = world.getTileEntityAt(block.getX(), block.getY(), block.getZ());

        if (!trace) {
            // Sanity check
            if (tileEntity == null) {
                return;
            }
            tileEntity.a(unwrapTag(rawTag));
        }
        tileEntity.update();
        // get the block position
        BlockPosition bp = new BlockPosition(block.getX(), block.getY(), block.getZ());

        // get the block data
        IBlockData bd = world.getHandle().getType(bp);

        // notify the world so the block gets updated
        world.getHandle().notify(new BlockPosition(block.getX(), block.getY(), block.getZ()), bd, bd, 3);
    }

    @Override
    public CompoundTag readBlockTag(final Block block) {
        final boolean trace = traceEnabled;
        final CraftWorld world = (CraftWorld) block.getWorld();

        final TileEntity tileEntity = world.getTileEntityAt(block.getX(), block.getY(), block.getZ());
        if (tileEntity == null) {
            return null;
        }
        final NBTTagCompound tag = new NBTTagCompound();
        tileEntity.save(tag);

        final CompoundTag c = toTag(tag);
        if (trace) {
            Tag.traceEnabled = !Tag.traceEnabled;
        }
        return c;
    }

    @Override
    public CompoundTag readItemTag(final ItemStack item) {
        final net.minecraft.server.v1_11_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(item);

        if (nmsStack != null) {
            final NBTTagCompound nmsTag = new NBTTagCompound();
            nmsStack.save(nmsTag);

            return toTag(nmsTag);
        }
        return null;
    }

    @Override
    public ItemStack writeItemTag(final ItemStack item, final CompoundTag rawTag) {
        final NBTTagCompound tag = unwrapTag(rawTag);

        final boolean trace = traceEnabled;

        final CraftItemStack stack;
        if (!trace && item instanceof CraftItemStack) {
            stack = (CraftItemStack) item;
        } else {
            stack = CraftItemStack.asCraftCopy(item);
        }

        try {
            final net.minecraft.server.v1_11_R1.ItemStack h = (net.minecraft.server.v1_11_R1.ItemStack) itemHandleGetter.
                    invoke(stack);
            h.load(tag);
        } catch (Throwable ex) {
            ex.printStackTrace();;
        }
        return stack;
    }

    @Override
    public ItemStack createItem(CompoundTag rawTag) {
        final net.minecraft.server.v1_11_R1.ItemStack item = new net.minecraft.server.v1_11_R1.ItemStack((Item) null);
        item.load(unwrapTag(rawTag));

        return CraftItemStack.asCraftMirror(item);
    }

    // --------------------------------------------------------------------
    @Override
    public CompoundTag readEntityTag(final Entity entity) {
        final boolean trace = traceEnabled;

        final net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();

        final NBTTagCompound tag = new NBTTagCompound();

        nmsEntity.e(tag);
        final CompoundTag c = toTag(tag);
        if (Tag.traceEnabled) {
            traceEnabled = !trace;
        }

        return c;
    }

    @Override
    public void writeEntityTag(final Entity entity, final CompoundTag rawTag) {
        final net.minecraft.server.v1_11_R1.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        nmsEntity.f(unwrapTag(rawTag));
    }
}
