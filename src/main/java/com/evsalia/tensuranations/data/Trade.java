/*
 * Converts trade listings, offers on listings and per-nation item inboxes to and from NBT compound
 * tags. Stack keeps a one-count copy of an item plus a separate int count, and Listing and Offer
 * embed Stack data inside their own tags. saveAll writes three lists under "listings", "offers"
 * and "inbox", and loadAll reads them back. Entries with an empty item or a non-positive count are
 * dropped on both sides, and loadAll adds into the caller's collections without clearing them.
 */
package com.evsalia.tensuranations.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Trade data: listings, offers on listings and per-nation inboxes of items, with their saving and loading.
 * Stacks keep a single-item copy plus a separate count.
 */
public final class Trade {

	private Trade() {}

	/** An item (stored as a one-item copy) with its amount kept as a plain count. */
	public static final class Stack {
		/**
		 * Starts as EMPTY with count 0, a pair that saveStacks and loadStacks treat as nothing.
		 */
		public ItemStack item = ItemStack.EMPTY;
		public int count;

		public Stack() {}

		public Stack(ItemStack s, int n) {
			// Only one item is kept, so the amount lives solely in count and can exceed a normal
			// stack size. For example, new Stack(three diamonds, 200) stores one diamond with
			// count 200.
			this.item = s.copyWithCount(1);
			this.count = n;
		}

		public ItemStack asStack() {
			// Returns a fresh stack on each call, rebuilt at the full count.
			return item.copyWithCount(count);
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			// When Nation.REG is null, no "item" entry is written and the tag holds only "count".
			if (Nation.REG != null) tag.put("item", item.copyWithCount(1).save(Nation.REG));
			tag.putInt("count", count);
			return tag;
		}

		static Stack load(CompoundTag tag) {
			Stack out = new Stack();
			if (Nation.REG != null) out.item = ItemStack.parseOptional(Nation.REG, tag.getCompound("item"));
			// The count is forced to 0 when the item did not parse or Nation.REG was null, so
			// callers that filter on count discard the stack.
			out.count = out.item.isEmpty() ? 0 : tag.getInt("count");
			return out;
		}
	}

	/** Saves a list of stacks (drops empties). */
	static ListTag saveStacks(List<Stack> items) {
		ListTag list = new ListTag();
		// Skips both non-positive counts and empty items.
		for (Stack s : items) if (s.count > 0 && !s.item.isEmpty()) list.add(s.save());
		return list;
	}

	/** Loads a list of stacks (drops empties). */
	static List<Stack> loadStacks(ListTag list) {
		List<Stack> out = new ArrayList<>();
		for (Iterator<Tag> it = list.iterator(); it.hasNext(); ) {
			// The cast relies on the caller requesting the list with TAG_COMPOUND.
			Stack s = Stack.load((CompoundTag) it.next());
			if (s.count > 0 && !s.item.isEmpty()) out.add(s);
		}
		return out;
	}

	/** A public listing by a seller, with a price and a barter flag. */
	public static final class Listing {
		/**
		 * A random id is drawn at construction, and load overwrites it.
		 */
		public UUID id = UUID.randomUUID();
		public UUID seller;
		public Stack stack = new Stack();
		public long price;
		public boolean barter;
		public long at;

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("id", id);
			// seller is written without a null check, so it must be set before saving, like
			// listing and from in Offer.
			tag.putUUID("seller", seller);
			tag.put("stack", stack.save());
			tag.putLong("price", price);
			tag.putBoolean("barter", barter);
			tag.putLong("at", at);
			return tag;
		}

		static Listing load(CompoundTag tag) {
			Listing l = new Listing();
			l.id = tag.getUUID("id");
			l.seller = tag.getUUID("seller");
			// A stack whose item cannot be read comes back with count 0, and loadAll then drops
			// the whole listing.
			l.stack = Stack.load(tag.getCompound("stack"));
			l.price = tag.getLong("price");
			l.barter = tag.getBoolean("barter");
			l.at = tag.getLong("at");
			return l;
		}
	}

	/** An offer of items on a listing. */
	public static final class Offer {
		public UUID id = UUID.randomUUID();
		public UUID listing;
		public UUID from;
		public List<Stack> items = new ArrayList<>();
		public long at;

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("id", id);
			tag.putUUID("listing", listing);
			tag.putUUID("from", from);
			tag.put("items", saveStacks(items));
			tag.putLong("at", at);
			return tag;
		}

		static Offer load(CompoundTag tag) {
			Offer o = new Offer();
			o.id = tag.getUUID("id");
			o.listing = tag.getUUID("listing");
			o.from = tag.getUUID("from");
			// Items loaded here are already filtered of empties by loadStacks.
			o.items = loadStacks(tag.getList("items", Tag.TAG_COMPOUND));
			o.at = tag.getLong("at");
			return o;
		}
	}

	public static CompoundTag saveAll(List<Listing> listings, List<Offer> offers, Map<UUID, List<Stack>> claims) {
		CompoundTag tag = new CompoundTag();
		ListTag ls = new ListTag();
		for (Listing l : listings) ls.add(l.save());
		tag.put("listings", ls);
		ListTag os = new ListTag();
		for (Offer o : offers) os.add(o.save());
		tag.put("offers", os);
		ListTag cs = new ListTag();
		for (Map.Entry<UUID, List<Stack>> e : claims.entrySet()) {
			// A nation whose inbox is empty gets no entry, so after reload it has no map key at
			// all rather than an empty list.
			if (e.getValue().isEmpty()) continue;
			CompoundTag ent = new CompoundTag();
			ent.putUUID("nation", e.getKey());
			ent.put("items", saveStacks(e.getValue()));
			cs.add(ent);
		}
		tag.put("inbox", cs);
		return tag;
	}

	public static void loadAll(CompoundTag tag, List<Listing> listings, List<Offer> offers, Map<UUID, List<Stack>> claims) {
		for (Iterator<Tag> it = tag.getList("listings", Tag.TAG_COMPOUND).iterator(); it.hasNext(); ) {
			Listing l = Listing.load((CompoundTag) it.next());
			// Listings are discarded when their stack has count 0, while offers are loaded
			// regardless of whether their listing survived.
			if (l.stack.count > 0) listings.add(l);
		}
		for (Iterator<Tag> it = tag.getList("offers", Tag.TAG_COMPOUND).iterator(); it.hasNext(); ) offers.add(Offer.load((CompoundTag) it.next()));
		for (Iterator<Tag> it = tag.getList("inbox", Tag.TAG_COMPOUND).iterator(); it.hasNext(); ) {
			CompoundTag ent = (CompoundTag) it.next();
			// put replaces any list already stored for the same nation.
			claims.put(ent.getUUID("nation"), loadStacks(ent.getList("items", Tag.TAG_COMPOUND)));
		}
	}
}
