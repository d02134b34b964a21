package com.welvinia.editablesign.nbt.adapter;

import com.welvinia.editablesign.nbt.convert.TagConverter;
import com.welvinia.editablesign.core2.CompoundTag;
import com.welvinia.editablesign.core2.Tag;
import com.welvinia.editablesign.core2.FloatTag;
import com.welvinia.editablesign.core2.IntArrayTag;
import com.welvinia.editablesign.core2.TagType;
import com.welvinia.editablesign.core2.StringTag;
import com.welvinia.editablesign.core2.IntTag;
import com.welvinia.editablesign.core2.DoubleTag;
import com.welvinia.editablesign.core2.ShortTag;
import com.welvinia.editablesign.core2.ByteArrayTag;
import com.welvinia.editablesign.core2.ByteTag;
import com.welvinia.editablesign.core2.LongTag;
import com.welvinia.editablesign.core2.ListTag;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.v1_10_R1.BlockPosition;
import net.minecraft.server.v1_10_R1.IBlockData;
import net.minecraft.server.v1_10_R1.Item;
import net.minecraft.server.v1_10_R1.NBTBase;
import net.minecraft.server.v1_10_R1.NBTTagByte;
import net.minecraft.server.v1_10_R1.NBTTagByteArray;
import net.minecraft.server.v1_10_R1.NBTTagCompound;
import net.minecraft.server.v1_10_R1.NBTTagDouble;
import net.minecraft.server.v1_10_R1.NBTTagFloat;
import net.minecraft.server.v1_10_R1.NBTTagInt;
import net.minecraft.server.v1_10_R1.NBTTagIntArray;
import net.minecraft.server.v1_10_R1.NBTTagList;
import net.minecraft.server.v1_10_R1.NBTTagLong;
import net.minecraft.server.v1_10_R1.NBTTagShort;
import net.minecraft.server.v1_10_R1.NBTTagString;
import net.minecraft.server.v1_10_R1.TileEntity;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_10_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class CraftNbtAdapter implements TagConverter {

    private static final MethodHandle tagMapHandle;
    private static final MethodHandle listItemsHandle;
    private static final MethodHandle itemHandle;

    @Override
    public NBTTagCompound unwrapTag(CompoundTag tag) {
        NBTTagCompound ntag = new NBTTagCompound();

        for (Map.Entry<String, Tag> entry : tag.getValue().entrySet()) {

            String key = entry.getKey();
            Tag t = entry.getValue();
            NBTBase nbtb;

            switch (t.getType()) {
                case BYTE:
                    nbtb = new NBTTagByte(((ByteTag) t).getByte());
                    break;

                case BYTE_ARRAY:
                    nbtb = new NBTTagByteArray(((ByteArrayTag) t).getValue());
                    break;

                case INT:
                    nbtb = new NBTTagInt(((IntTag) t).getInt());
                    break;

                case INT_ARRAY:
                    nbtb = new NBTTagIntArray(((IntArrayTag) t).getValue());
                    break;

                case DOUBLE:
                    nbtb = new NBTTagDouble(((DoubleTag) t).getDouble());
                    break;
                case FLOAT:
                    nbtb = new NBTTagFloat(((FloatTag) t).getFloat());
                    break;
                case LIST:
                    nbtb = unwrapListTag((ListTag) t);
                    break;

                case LONG:
                    nbtb = new NBTTagLong(((LongTag) t).getLong());
                    break;

                case COMPOUND:
                    nbtb = unwrapTag((CompoundTag) t);
                    break;
                case STRING:
                    nbtb = new NBTTagString(((StringTag) t).getValue());
                    break;

                case SHORT:
                    nbtb = new NBTTagShort(((ShortTag) t).getShort());
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            ntag.set(key, nbtb);

        }

        return ntag;
    }

    @Override
    public NBTTagList unwrapListTag(ListTag tag) {
        NBTTagList nbtl = new NBTTagList();

        switch (tag.getElementType()) {
            case BYTE:
                for (ByteTag sub : (ByteTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagByte(sub.getByte()));
                }
                break;

            case BYTE_ARRAY:
                for (ByteArrayTag sub : (ByteArrayTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagByteArray(sub.getValue()));
                }
                break;

            case INT:
                for (IntTag sub : (IntTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagInt(sub.getInt()));
                }
                break;

            case INT_ARRAY:
                for (IntArrayTag sub : (IntArrayTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagIntArray(sub.getValue()));
                }
                break;

            case DOUBLE:
                for (DoubleTag sub : (DoubleTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagDouble(sub.getDouble()));
                }
                break;

            case FLOAT:
                for (FloatTag sub : (FloatTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagFloat(sub.getFloat()));
                }
                break;
            case LIST:
                for (ListTag sub : (ListTag[]) tag.getValue()) {
                    nbtl.add(unwrapListTag(sub));
                }
                break;

            case LONG:
                for (LongTag sub : (LongTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagLong(sub.getLong()));
                }
                break;

            case COMPOUND:
                for (CompoundTag sub : (CompoundTag[]) tag.getValue()) {
                    nbtl.add(unwrapTag(sub));
                }
                break;
            case STRING:
                for (StringTag sub : (StringTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagString(sub.getValue()));
                }
                break;

            case SHORT:
                for (ShortTag sub : (ShortTag[]) tag.getValue()) {
                    nbtl.add(new NBTTagShort(sub.getShort()));
                }
                break;
            default:

                break;
        }

        return nbtl;
    }

    @Override
    public CompoundTag toNamedTag(String key, Object nmsTag) {
        if (tagMapHandle == null) {
            return null;
        }
        try {
            Map<String, Tag> vals = new HashMap<>();

            Map<String, NBTBase> nmsMap = (Map<String, NBTBase>) tagMapHandle.invoke(nmsTag);
            for (Map.Entry<String, NBTBase> entry : nmsMap.entrySet()) {
                String cubKey = entry.getKey();
                NBTBase t = entry.getValue();

                switch (TagType.values()[t.getTypeId()]) {
                    case BYTE:
                        vals.put(cubKey, new ByteTag(((NBTTagByte) t).g()));
                        break;

                    case BYTE_ARRAY:
                        vals.put(cubKey, new ByteArrayTag(((NBTTagByteArray) t).c()));
                        break;

                    case INT:
                        vals.put(cubKey, new IntTag(((NBTTagInt) t).e()));
                        break;

                    case INT_ARRAY:
                        vals.put(cubKey, new IntArrayTag(((NBTTagIntArray) t).d()));
                        break;

                    case DOUBLE:
                        vals.put(cubKey, new DoubleTag(((NBTTagDouble) t).h()));
                        break;
                    case FLOAT:
                        vals.put(cubKey, new FloatTag(((NBTTagFloat) t).i()));
                        break;
                    case LIST:
                        vals.put(cubKey, toNamedListTag(cubKey, (NBTTagList) t));
                        break;

                    case LONG:
                        vals.put(cubKey, new LongTag(((NBTTagLong) t).d()));
                        break;

                    case COMPOUND:
                        vals.put(cubKey, toNamedTag(cubKey, (NBTTagCompound) t));
                        break;
                    case STRING:
                        vals.put(cubKey, new StringTag(((NBTTagString) t).c_()));
                        break;

                    case SHORT:
                        vals.put(cubKey, new ShortTag(((NBTTagShort) t).f()));
                        break;
                }

            }

            return new CompoundTag(vals);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public ListTag toNamedListTag(String key, Object nmsList) {
        try {
            NBTTagList list = (NBTTagList) nmsList;

            TagType type = TagType.values()[list.g()];

            if (type == TagType.END) {
                type = TagType.BYTE;
            }

            List<NBTBase> lst = (List<NBTBase>) listItemsHandle.invoke(list);

            Tag[] vals = (Tag[]) Array.newInstance(type.getTagClass(), list.size());

            switch (type) {
                case BYTE:
                    for (int i = 0; i < lst.size(); i++) {
                        vals[i] = new ByteTag(((NBTTagByte) lst.get(i)).g());
                    }
                    break;

                case BYTE_ARRAY:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new ByteArrayTag(((NBTTagByteArray) lst.get(i)).c());
                    }
                    break;

                case INT:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new IntTag(((NBTTagInt) lst.get(i)).e());
                    }
                    break;

                case INT_ARRAY:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new IntArrayTag(((NBTTagIntArray) lst.get(i)).d());
                    }
                    break;

                case DOUBLE:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new DoubleTag(((NBTTagDouble) lst.get(i)).h());
                    }
                    break;

                case FLOAT:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new FloatTag(((NBTTagFloat) lst.get(i)).i());
                    }
                    break;
                case LIST:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = unwrapListToTag((NBTTagList) lst.get(i));
                    }
                    break;

                case LONG:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new LongTag(((NBTTagLong) lst.get(i)).d());
                    }
                    break;

                case COMPOUND:
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) == null) {
                            vals[i] = new CompoundTag();
                        } else {
                            vals[i] = toTag((NBTTagCompound) lst.get(i));
                        }
                    }
                    break;
                case STRING:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new StringTag(((NBTTagString) lst.get(i)).c_());
                    }
                    break;

                case SHORT:
                    for (int i = 0; i < list.size(); i++) {
                        vals[i] = new ShortTag(((NBTTagShort) lst.get(i)).f());
                    }
                    break;
                default:

                    break;
            }

            return new ListTag(type, vals);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    @Override
    public void writeBlockTag(Block block, CompoundTag tag) {
        CraftWorld cWorld = (CraftWorld) block.getWorld();
        final TileEntity te = cWorld.getTileEntityAt(block.getX(), block.getY(), block.getZ());

        if (te == null) {
            return;
        }

        te.a(unwrapTag(tag));
        te.update();

        IBlockData ibd = cWorld.getHandle().getType(new BlockPosition(block.getX(), block.getY(), block.getZ()));

        cWorld.getHandle().notify(new BlockPosition(block.getX(), block.getY(), block.getZ()), ibd, ibd, 3);
    }

    @Override
    public CompoundTag readBlockTag(Block block) {
        net.minecraft.server.v1_10_R1.TileEntity tileEntity = ((CraftWorld) block.getWorld()).getTileEntityAt(block.getX(), block.getY(), block.getZ());

        if (tileEntity == null) {
            return null;
        }

        NBTTagCompound nbtTag = new NBTTagCompound();
        tileEntity.save(nbtTag);

        return toTag(nbtTag);
    }

    @Override
    public CompoundTag readItemTag(ItemStack stack) {
        net.minecraft.server.v1_10_R1.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);

        if (nmsStack == null) {
            return null;
        }

        NBTTagCompound ntag = new NBTTagCompound();

        nmsStack.save(ntag);
        return toTag(ntag);
    }

    @Override
    public ItemStack writeItemTag(ItemStack stack, CompoundTag tag) {
        NBTTagCompound ntag = unwrapTag(tag);

        CraftItemStack item;

        if (stack instanceof CraftItemStack) {
            item = (CraftItemStack) stack;
        } else {
            item = CraftItemStack.asCraftCopy(stack);
        }
        try {
            net.minecraft.server.v1_10_R1.ItemStack nms = (net.minecraft.server.v1_10_R1.ItemStack) itemHandle.invoke(item);
            nms.c(ntag);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return item;
    }

    @Override
    public ItemStack toItemStack(CompoundTag tag) {
        net.minecraft.server.v1_10_R1.ItemStack item = new net.minecraft.server.v1_10_R1.ItemStack((Item) null);
        item.c(unwrapTag(tag));
        return (CraftItemStack.asCraftMirror(item));
    }

    @Override
    public CompoundTag readEntityTag(Entity bukkitEntity) {
        net.minecraft.server.v1_10_R1.Entity nmsEntity = ((CraftEntity) bukkitEntity).getHandle();
        NBTTagCompound ntag = new NBTTagCompound();
        nmsEntity.e(ntag);
        return toTag(ntag);
    }

    @Override
    public void writeEntityTag(Entity bukkitEntity, CompoundTag tag) {
        ((CraftEntity) bukkitEntity).getHandle().f(unwrapTag(tag));
    }

    static {
        String[] fieldNames = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0006';
        int offset = -1;

        // Each segment is XOR-masked with a repeating 7-value key; the char after a segment gives the next length.
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 29;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            fieldNames[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
            } else {
                break;
            }
        }

        MethodHandle mapHandle = null;
        try {
            Field mapField = NBTTagCompound.class.getDeclaredField(fieldNames[1]);
            mapField.setAccessible(true);
            mapHandle = MethodHandles.lookup().unreflectGetter(mapField);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        tagMapHandle = mapHandle;

        mapHandle = null;
        try {
            Field mapField = NBTTagList.class.getDeclaredField(fieldNames[2]);
            mapField.setAccessible(true);
            mapHandle = MethodHandles.lookup().unreflectGetter(mapField);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        listItemsHandle = mapHandle;

        mapHandle = null;
        try {
            Field mapField = CraftItemStack.class.getDeclaredField(fieldNames[0]);
            mapField.setAccessible(true);
            mapHandle = MethodHandles.lookup().unreflectGetter(mapField);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(CraftNbtAdapter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        itemHandle = mapHandle;
    }
}
