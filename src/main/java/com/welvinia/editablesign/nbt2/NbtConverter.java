package com.welvinia.editablesign.nbt2;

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

import java.util.List;
import java.util.Map;

import net.minecraft.server.v1_9_R2.BlockPosition;
import net.minecraft.server.v1_9_R2.IBlockData;
import net.minecraft.server.v1_9_R2.Item;
import net.minecraft.server.v1_9_R2.NBTBase;
import net.minecraft.server.v1_9_R2.NBTTagByte;
import net.minecraft.server.v1_9_R2.NBTTagByteArray;
import net.minecraft.server.v1_9_R2.NBTTagCompound;
import net.minecraft.server.v1_9_R2.NBTTagDouble;
import net.minecraft.server.v1_9_R2.NBTTagFloat;
import net.minecraft.server.v1_9_R2.NBTTagInt;
import net.minecraft.server.v1_9_R2.NBTTagIntArray;
import net.minecraft.server.v1_9_R2.NBTTagList;
import net.minecraft.server.v1_9_R2.NBTTagLong;
import net.minecraft.server.v1_9_R2.NBTTagShort;
import net.minecraft.server.v1_9_R2.NBTTagString;
import net.minecraft.server.v1_9_R2.TileEntity;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_9_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/**
 * Converts between the plugin's tag model and the server's NBT classes.
 */
public final class NbtConverter implements TagConverter {

    private final static java.lang.invoke.MethodHandle compoundMapGetter;
    private final static java.lang.invoke.MethodHandle listValueGetter;
    private final static java.lang.invoke.MethodHandle craftItemHandleGetter;

    static {
        final String[] names = new String[3];
        {
            // Decodes the strings used for the reflective lookups below,
            // chunk by chunk, with a rotating XOR key.
            int count = 0;
            final String encoded = "";
            final int encodedLength = encoded.length();
            char chunkLength = '\u0003';
            int position = -1;

            while(true) {
                position++;
                final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

                int index = 0;
                do {
                    int key;
                    switch(index % 7) {
                        case 0:
                            key = 47;
                            break;
                        case 1:
                            key = 109;
                            break;
                        case 2:
                            key = 7;
                            break;
                        case 3:
                            key = 110;
                            break;
                        case 4:
                            key = 111;
                            break;
                        case 5:
                            key = 22;
                            break;
                        default:
                            key = 19;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ key);
                    index++;
                } while(index < chars.length);

                names[count++] = new String(chars).intern();

                if((position += chunkLength) < encodedLength) {
                    chunkLength = encoded.charAt(position);
                    continue;
                }
                break;
            }
        }

        java.lang.invoke.MethodHandle tmpCompoundMapGetter = null;
        try {
            java.lang.reflect.Field f = NBTTagCompound.class.getDeclaredField(names[0]);
            f.setAccessible(true);
            tmpCompoundMapGetter = java.lang.invoke.MethodHandles.lookup().unreflectGetter(f);
        } catch (NoSuchFieldException | SecurityException ex) {
            java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        compoundMapGetter = tmpCompoundMapGetter;

        java.lang.invoke.MethodHandle tmpListValueGetter = null;
        try {
            java.lang.reflect.Field f = NBTTagList.class.getDeclaredField(names[2]);
            f.setAccessible(true);
            tmpListValueGetter = java.lang.invoke.MethodHandles.lookup().unreflectGetter(f);
        } catch (NoSuchFieldException | SecurityException ex) {
            java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        listValueGetter = tmpListValueGetter;

        java.lang.invoke.MethodHandle tmpCraftItemHandleGetter = null;
        try {
            java.lang.reflect.Field f
                    = org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack.class.getDeclaredField(names[1]);
            f.setAccessible(true);
            tmpCraftItemHandleGetter = java.lang.invoke.MethodHandles.lookup().unreflectGetter(f);
        } catch (NoSuchFieldException | SecurityException ex) {
            java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        craftItemHandleGetter = tmpCraftItemHandleGetter;
    }

    @Override
    public NBTTagCompound unwrapTag(final CompoundTag tag) {
        final NBTTagCompound compound = new NBTTagCompound();
        final java.util.Iterator<java.util.Map.Entry<java.lang.String, com.welvinia.editablesign.core2.Tag>> iterator
                = tag.getValue().entrySet().iterator();

        while(iterator.hasNext()) {
            java.util.Map.Entry<String, Tag> entry = iterator.next();
            String name = entry.getKey();
            Tag rawTag = entry.getValue();
            NBTBase value;
            switch(rawTag.getType()) {
                case COMPOUND:
                    value = unwrapTag((CompoundTag)rawTag);
                    break;
                case INT:
                    value = new NBTTagInt(((IntTag)rawTag).getValue());
                    break;
                case BYTE:
                    value = new NBTTagByte(((ByteTag)rawTag).getValue());
                    break;
                case BYTE_ARRAY:
                    value = new NBTTagByteArray(((ByteArrayTag)rawTag).getValue());
                    break;
                case SHORT:
                    value = new NBTTagShort(((ShortTag)rawTag).getValue());
                    break;
                case INT_ARRAY:
                    value = new NBTTagIntArray(((IntArrayTag)rawTag).getValue());
                    break;
                case LIST:
                    value = unwrapListTag((ListTag)rawTag);
                    break;
                case LONG:
                    value = new NBTTagLong(((LongTag)rawTag).getValue());
                    break;
                case FLOAT:
                    value = new NBTTagFloat(((FloatTag)rawTag).getValue());
                    break;
                case DOUBLE:
                    value = new NBTTagDouble(((DoubleTag)rawTag).getValue());
                    break;
                case STRING:
                    value = new NBTTagString(((StringTag)rawTag).getValue());
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            compound.set(name, value);
        }


        return compound;
    }

    @Override
    public NBTTagList unwrapListTag(final ListTag tagList) {
        NBTTagList list = new NBTTagList();
        switch(tagList.getElementType()) {
            case COMPOUND:
                for(CompoundTag childTag : (CompoundTag[])tagList.getValue()) {
                    list.add(unwrapTag(childTag));
                }
                break;
            case INT:
                for(IntTag childTag : (IntTag[])tagList.getValue()) {
                    list.add(new NBTTagInt(childTag.getValue()));
                }
                break;
            case BYTE:
                for(ByteTag childTag : (ByteTag[])tagList.getValue()) {
                    list.add(new NBTTagByte(childTag.getValue()));
                }
                break;
            case BYTE_ARRAY:
                for(ByteArrayTag childTag : (ByteArrayTag[])tagList.getValue()) {
                    list.add(new NBTTagByteArray(childTag.getValue()));
                }
                break;
            case SHORT:
                for(ShortTag childTag : (ShortTag[])tagList.getValue()) {
                    list.add(new NBTTagShort(childTag.getValue()));
                }
                break;
            case INT_ARRAY:
                for(IntArrayTag childTag : (IntArrayTag[])tagList.getValue()) {
                    list.add(new NBTTagIntArray(childTag.getValue()));
                }
                break;
            case LIST:
                for(ListTag childTag : (ListTag[])tagList.getValue()) {
                    list.add(unwrapListTag(childTag));
                }
                break;
            case LONG:
                for(LongTag childTag : (LongTag[])tagList.getValue()) {
                    list.add(new NBTTagLong(childTag.getValue()));
                }
                break;
            case FLOAT:
                for(FloatTag childTag : (FloatTag[])tagList.getValue()) {
                    list.add(new NBTTagFloat(childTag.getValue()));
                }
                break;
            case DOUBLE:
                for(DoubleTag childTag : (DoubleTag[])tagList.getValue()) {
                    list.add(new NBTTagDouble(childTag.getValue()));
                }
                break;
            case STRING:
                for(StringTag childTag : (StringTag[])tagList.getValue()) {
                    list.add(new NBTTagString(childTag.getValue()));
                }
                break;
        }
        return list;
    }

    @Override
    public CompoundTag toNamedTag(final String name, final Object unwrapped) {
        if(compoundMapGetter != null) {
            try {
                java.util.Map<String, Tag> tagsMap__ = new java.util.HashMap<>();

                for(java.util.Map.Entry<String, NBTBase> entry
                        : ((Map<String, NBTBase>)compoundMapGetter.invoke(unwrapped)).entrySet()) {
                    String key = entry.getKey();
                    NBTBase value = entry.getValue();

                    // Types without a case (such as END) are skipped.
                    switch(TagType.values()[value.getTypeId()]) {
                        case BYTE:
                            tagsMap__.put(key, new ByteTag(((NBTTagByte)value).f()));
                            break;
                        case SHORT:
                            tagsMap__.put(key, new ShortTag(((NBTTagShort)value).e()));
                            break;
                        case INT:
                            tagsMap__.put(key, new IntTag(((NBTTagInt)value).d()));
                            break;
                        case LONG:
                            tagsMap__.put(key, new LongTag(((NBTTagLong)value).c()));
                            break;
                        case FLOAT:
                            tagsMap__.put(key, new FloatTag(((NBTTagFloat)value).h()));
                            break;
                        case DOUBLE:
                            tagsMap__.put(key, new DoubleTag(((NBTTagDouble)value).g()));
                            break;
                        case BYTE_ARRAY:
                            tagsMap__.put(key, new ByteArrayTag(((NBTTagByteArray)value).c()));
                            break;
                        case STRING:
                            tagsMap__.put(key, new StringTag(((NBTTagString)value).a_()));
                            break;
                        case LIST:
                            tagsMap__.put(key, toNamedListTag(key, (NBTTagList)value));
                            break;
                        case COMPOUND:
                            tagsMap__.put(key, toNamedTag(key, (NBTTagCompound)value));
                            break;
                        case INT_ARRAY:
                            tagsMap__.put(key, new IntArrayTag(((NBTTagIntArray)value).c()));
                            break;
                    }
                }

                return new CompoundTag(tagsMap__);
            } catch(IllegalArgumentException | IllegalAccessException ex) {
                java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                        log(java.util.logging.Level.SEVERE, null, ex);
            } catch(Throwable ex) {
                java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                        log(java.util.logging.Level.SEVERE, null, ex);
                ex.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public ListTag toNamedListTag(final String name, final Object unwrapped) {
        try {
            NBTTagList unwrapperList = (NBTTagList)unwrapped;
            TagType elementType = TagType.values()[unwrapperList.d()];
            if(elementType == TagType.END) {
                elementType = TagType.BYTE;
            }

            List<NBTBase> nativeList
                    = (List<NBTBase>)listValueGetter.invoke(unwrapperList);

            Tag[] elements
                    = (Tag[])java.lang.reflect.Array.newInstance(
                            elementType.getArrayClass(), unwrapperList.size());

            switch(elementType) {
                case BYTE:
                    for(int i = 0; i < nativeList.size(); i++) {
                        elements[i] = new ByteTag(((NBTTagByte)nativeList.get(i)).f());
                    }
                    break;
                case BYTE_ARRAY:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new ByteArrayTag(((NBTTagByteArray)nativeList.get(i)).c());
                    }
                    break;
                case INT:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new IntTag(((NBTTagInt)nativeList.get(i)).d());
                    }
                    break;
                case INT_ARRAY:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new IntArrayTag(((NBTTagIntArray)nativeList.get(i)).c());
                    }
                    break;
                case SHORT:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new ShortTag(((NBTTagShort)nativeList.get(i)).e());
                    }
                    break;
                case DOUBLE:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new DoubleTag(((NBTTagDouble)nativeList.get(i)).g());
                    }
                    break;
                case FLOAT:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new FloatTag(((NBTTagFloat)nativeList.get(i)).h());
                    }
                    break;
                case LONG:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new LongTag(((NBTTagLong)nativeList.get(i)).c());
                    }
                    break;
                case COMPOUND:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = unwrapperList.get(i) == null ? new CompoundTag()
                                : toTag((NBTTagCompound)nativeList.get(i));
                    }
                    break;
                case STRING:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = new StringTag(((NBTTagString)nativeList.get(i)).a_());
                    }
                    break;
                case LIST:
                    for(int i = 0; i < unwrapperList.size(); i++) {
                        elements[i] = toListTag((NBTTagList)nativeList.get(i));
                    }
                    break;
                case END:
                    break;
            }

            return new ListTag(elementType, elements);
        } catch(IllegalArgumentException | IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);

        } catch(Throwable ex) {
            java.util.logging.Logger.getLogger(NbtConverter.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public void writeBlockTag(final Block block, final CompoundTag tag) {
        CraftWorld cworld = (CraftWorld)block.getWorld();
        TileEntity entity = cworld.getTileEntityAt(block.getX(), block.getY(), block.getZ());

        if(entity == null) {
            return;
        }

        entity.a(unwrapTag(tag));
        entity.update();

        BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData data = cworld.getHandle().getType(pos);
        cworld.getHandle().notify(new BlockPosition(block.getX(), block.getY(), block.getZ()),
                data, data, 3);
    }

    @Override
    public CompoundTag readBlockTag(final Block block) {
        final int counter = flowCounter;
        CraftWorld cworld = (CraftWorld)block.getWorld();

        TileEntity entity = cworld.getTileEntityAt(block.getX(), block.getY(), block.getZ());

        if(entity == null) {
            return null;
        }

        NBTTagCompound compound = new NBTTagCompound();
        entity.save(compound);
        
        CompoundTag tag = toTag(compound);
        
        if(counter != 0) {
            Tag.flowFlag = !Tag.flowFlag;
        }
        
        return tag;
    }

    @Override
    public CompoundTag readItemTag(final ItemStack item) {
        org.bukkit.inventory.ItemStack itemStack = item;
        net.minecraft.server.v1_9_R2.ItemStack itemStack_ = CraftItemStack.asNMSCopy(itemStack);

        if(itemStack_ == null) {
            return null;
        }

        NBTTagCompound tag = new NBTTagCompound();
        itemStack_.save(tag);

        return toTag(tag);
    }

    @Override
    public org.bukkit.inventory.ItemStack writeItemTag(final org.bukkit.inventory.ItemStack item, final CompoundTag tag) {
        NBTTagCompound tag_ = unwrapTag(tag);
        CraftItemStack craftItem
                = item instanceof CraftItemStack ? (CraftItemStack)item : CraftItemStack.asCraftCopy(item);

        try {
            net.minecraft.server.v1_9_R2.ItemStack nms = ((net.minecraft.server.v1_9_R2.ItemStack)craftItemHandleGetter.invoke(craftItem));
            nms.c(tag_);
        } catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        return craftItem;
    }

    @Override
    public org.bukkit.inventory.ItemStack toItemStack(CompoundTag tag) {
        net.minecraft.server.v1_9_R2.ItemStack itemstack = new net.minecraft.server.v1_9_R2.ItemStack((Item)null);
        NBTTagCompound tag_ = unwrapTag(tag);
        itemstack.c(tag_);

        return CraftItemStack.asCraftMirror(itemstack);
    }

    @Override
    public CompoundTag readEntityTag(org.bukkit.entity.Entity entity) {
        net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity)entity).getHandle();

        NBTTagCompound compound = new NBTTagCompound();
        final int counter = flowCounter;
        nmsEntity.e(compound);
        
        CompoundTag tag = toTag(compound);

        if(Tag.flowFlag) {
            flowCounter = counter + 1;
        }
        
        return tag;
    }

    @Override
    public void writeEntityTag(org.bukkit.entity.Entity entity, final CompoundTag tag) {
        net.minecraft.server.v1_9_R2.Entity nmsEntity = ((CraftEntity)entity).getHandle();
        nmsEntity.f(unwrapTag(tag));
    }
    
    public static int flowCounter;
    
}
