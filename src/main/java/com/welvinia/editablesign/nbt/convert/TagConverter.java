/*
 * Converts between tag trees and plain objects, and reads or writes the tags held by blocks, item
 * stacks and entities. The unnamed conversions and writeEntity are defaults that hand straight off
 * to their named or tag-writing counterparts, so an implementation supplies only the abstract
 * methods.
 */
package com.welvinia.editablesign.nbt.convert;

import com.welvinia.editablesign.core2.CompoundTag;
import com.welvinia.editablesign.core2.ListTag;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface TagConverter {
	Object unwrapTag(CompoundTag paramCT);
	Object unwrapListTag(ListTag paramLT);
	
	/**
	 * Passes a null name, so how an unnamed tag is built is left to toNamedTag.
	 */
	default CompoundTag toTag(Object paramObject) {
		return toNamedTag(null, paramObject);
	}
	
	CompoundTag toNamedTag(String paramString, Object paramObject);
	
	default ListTag toListTag(Object paramObject) {
		return toNamedListTag(null, paramObject);
	}
	
	ListTag toNamedListTag(String paramString, Object paramObject);
	
	void writeBlockTag(Block paramBlock, CompoundTag paramCT);
	
	CompoundTag readBlockTag(Block paramBlock);
	
	CompoundTag readItemTag(ItemStack paramItemStack);
	
	ItemStack writeItemTag(ItemStack paramItemStack, CompoundTag paramCT);
	
	ItemStack toItemStack(CompoundTag paramCT);
	
	CompoundTag readEntityTag(Entity paramEntity);
	
	default void writeEntity(Entity entity, CompoundTag tags) {
		writeEntityTag(entity, tags);
	}
	
	void writeEntityTag(Entity paramEntity, CompoundTag paramCT);
}
