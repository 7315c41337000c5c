/*
 * Loads one level's entities from the bundled scene resource into shared static arrays, adds
 * synthesized player slots, and then culls, depth-sorts and draws them each frame while advancing
 * their animations. loadLevel reads the header, level type and timestamp, then readEntities fills
 * entities, sizes visibleEntities and builds the list of triggerable indices. linkSprites resolves
 * each entity's sprite from Sprite.sprites and has to run before any drawing, because drawSelf and
 * the animation methods use sprite. renderAll rebuilds visibleEntities on every call and merges
 * extraEntities into it. reset clears the static tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Entity {
	
	/**
	 * Slot count: the entries read from the file plus World.extraSlots.
	 */
	public static short count;
	public static Entity[] entities;
	public static short visibleCount;
	public static Entity[] visibleEntities;
	public static short extraCount;
	public static Entity[] extraEntities;
	private short index;
	public short kind;
	public Creature controller;
	public short boundLeft;
	public short boundBottom;
	public short boundRight;
	public short boundTop;
	public short[] extraData;
	/**
	 * renderAll skips state 5 entirely, draws state 2 at once without sorting, and sorts state 3
	 * after every other state.
	 */
	public short state = 0;
	public byte layer = 4;
	public short spriteIndex;
	public Sprite sprite;
	/**
	 * Index into Game.monsters, or -1 for none.
	 */
	public short monsterIndex = -1;
	public boolean hidden = false;
	/**
	 * When 0 or more, the player's sprite is painted over this entity until the player's animation
	 * ends.
	 */
	public short overlayIndex = -1;
	public boolean frameChanged = false;
	public static long timestamp;
	public static short triggerCount;
	public static short[] triggerIndices;
	public byte[][] frameData;
	private static byte blinkCounter;
	public int[] frameOffsets;
	public long spawnTime;
	/**
	 * -1 means no limit; -2 kills the entity at the end of an animation cycle; a positive value is
	 * compared with Game.gameTime minus spawnTime.
	 */
	public long timeout = -1;
	public static byte levelType;
	public int posX;
	public int posY;
	public boolean onScreen;
	public static int renderMode = 1;
	public byte flipMode = 0;
	public short animId;
	public boolean loop = true;
	public boolean animEnded;
	public short frameIndex;
	public short frame;
	private short frameTicks;
	public boolean flipX;
	public boolean flipY;
	public boolean solid;
	public boolean visible;
	public boolean flat;
	public boolean dead;
	public boolean blocking;
	private boolean triggerable;
	public byte collisionLayer;

	// Any failure while reading the scene file is silently ignored
	public static void loadLevel(int level) {
		try {
			// getClass() here is String.class, so the resource is looked up by this absolute path.
			// The reads below must follow the file's order: header, type byte, timestamp, then the
			// entity table.
			String resourcePath = "/sc.hy";
			DataInputStream input = new DataInputStream(
					resourcePath.getClass().getResourceAsStream(resourcePath));
			Game.loadHeader(input, level);
			levelType = Game.readByte(input);
			timestamp = Game.readLong(input);
			readEntities(input);
			input.close();
		} catch (Exception e) {
		}
	}

	private static void readEntities(DataInputStream input) throws IOException {
		count = Game.readShort(input);
		// Entries from this index on are not read from the file. With 10 entries and 2 extra
		// slots, indices 10 and 11 are built from the active pet.
		short playerIndex = count;
		count = (short) (count + World.extraSlots);
		entities = new Entity[count];
		visibleEntities = new Entity[count];
		Game.entityFlags = new short[count];
		World.totalCapacity = count;
		World.activeCapacity = count;
		World.drawCount = count;
		// Sized to count as an upper bound and trimmed into triggerIndices at the end.
		short[] triggerTemp = new short[count];
		triggerCount = 0;
		for (int i = 0; i < count; i++) {
			Entity entity = entities[i] = new Entity();
			entity.index = (short) i;
			if (i >= playerIndex) {
				// Player entity
				if (Pet.getActivePet() != null) {
					entity.kind = (short) Pet.getActivePet().species;
					entity.spriteIndex = (short) Pet.getActivePet().tier;
				} else {
					entity.kind = 0;
					entity.spriteIndex = 0;
				}
				entity.animId = 5;
				entity.flipX = false;
				entity.flipY = false;
				entity.visible = true;
				entity.solid = false;
				entity.flat = true;
				// Starts dead, so renderAll treats it as off screen unless it is also hidden.
				entity.dead = true;
				entity.blocking = true;
				entity.triggerable = false;
				entity.collisionLayer = 3;
				entity.posX = 0;
				entity.posY = 0;
				entity.boundLeft = -8;
				entity.boundBottom = -32;
				entity.boundRight = 8;
				entity.boundTop = -8;
			} else {
				// Regular entity
				entity.kind = (short) Game.readInt(input);
				entity.spriteIndex = (short) Game.readInt(input);
				entity.animId = Game.readShort(input);
				// If several entries match, the last one read wins, both here and for exitIndex.
				if (entity.spriteIndex == 0x10) {
					World.playerIndex = entity.index;
				}
				if (entity.kind == 0x4) {
					World.exitIndex = entity.index;
				}
				// Bits 0 to 7 map, in order, to flipX, flipY, visible, solid, flat, dead, blocking
				// and triggerable.
				short flags = Game.readShort(input);
				entity.flipX = (flags & 0x1) != 0;
				entity.flipY = (flags & 0x2) != 0;
				entity.visible = (flags & 0x4) != 0;
				entity.solid = (flags & 0x8) != 0;
				entity.flat = (flags & 0x10) != 0;
				entity.dead = (flags & 0x20) != 0;
				entity.blocking = (flags & 0x40) != 0;
				entity.triggerable = (flags & 0x80) != 0;
				entity.collisionLayer = 3;
				entity.posX = Game.readSigned(input);
				entity.posY = Game.readSigned(input);
				entity.boundLeft = Game.readSigned(input);
				entity.boundBottom = Game.readSigned(input);
				entity.boundRight = Game.readSigned(input);
				entity.boundTop = Game.readSigned(input);
				// The size is in bytes, and each value is read as one short.
				int extraSize = Game.readInt(input);
				if (extraSize > 0) {
					entity.extraData = new short[extraSize >> 1];
					for (int j = 0; j < entity.extraData.length; j++) {
						entity.extraData[j] = Game.readSigned(input);
					}
				} else {
					input.skip(extraSize);
				}
			}
			if (entity.triggerable) {
				// Code 0x28 spawns only when the roll is under 100 out of a range up to 0x3e8.
				// Otherwise it is marked dead, and continue keeps it out of triggerIndices.
				if (entity.extraData != null && entity.extraData[0] == 0x28) {
					int chance = Game.randomInRange(0, 0x3e8);
					if (chance < 100) {
						entity.dead = false;
					} else {
						entity.dead = true;
						continue;
					}
				}
				// Code 0 is dropped when the player's findIndex locates the id from extraData[1].
				// Code 6 keeps its entry but flips dead when extraData[6] is set and found.
				if (entity.extraData != null && entity.extraData[0] == 0x0) {
					if (Game.player.findIndex(World.codeToId(entity.extraData[1])) > -1) {
						entity.dead = true;
						continue;
					}
				} else if (entity.extraData != null && entity.extraData[0] == 0x6 && entity.extraData[6] > -1) {
					if (Game.player.findIndex(World.codeToId(entity.extraData[6])) > -1) {
						entity.dead = !entity.dead;
					}
				}
				// Kind 0x12 with animation 1 sets Level.triggered, rewrites its code to 7 and
				// hands extraData[5] to Game.pendingArg.
				if (entity.extraData != null && entity.kind == 0x12 && entity.animId == 0x1) {
					Level.triggered = true;
					entity.extraData[0] = 0x7;
					Game.pendingArg = entity.extraData[5];
				}
				triggerTemp[triggerCount++] = (short) i;
			}
		}
		triggerIndices = new short[triggerCount];
		System.arraycopy(triggerTemp, 0, triggerIndices, 0, triggerCount);
	}

	/**
	 * Clears every static table so the next loadLevel starts fresh.
	 */
	public static void reset() {
		count = 0;
		entities = null;
		visibleEntities = null;
		triggerCount = 0;
		triggerIndices = null;
		extraEntities = null;
		extraCount = 0;
		World.playerIndex = 0;
		World.exitIndex = 0;
		Game.entityFlags = null;
		Game.loadCount = 0;
	}

	public static void linkSprites() {
		for (int i = 0; i < count; i++) {
			// spriteIndex must be a valid index into Sprite.sprites.
			entities[i].sprite = Sprite.sprites[entities[i].spriteIndex];
		}
	}

	// Copies sprite, flags, state, position and bounds from another entity
	public final void copyFrom(Entity other) {
		// kind, animation fields, flips, layer and collisionLayer keep this entity's own values.
		this.sprite = other.sprite;
		this.spriteIndex = other.spriteIndex;
		this.visible = other.visible;
		this.solid = other.solid;
		this.flat = other.flat;
		this.dead = other.dead;
		this.blocking = other.blocking;
		this.triggerable = other.triggerable;
		this.state = other.state;
		this.posX = other.posX;
		this.posY = other.posY;
		this.boundLeft = other.boundLeft;
		this.boundBottom = other.boundBottom;
		this.boundRight = other.boundRight;
		this.boundTop = other.boundTop;
	}

	public final void drawWithFlags(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int flags) {
		// x and y are used as given, with no camera offset. Unlike drawSelf, the last argument is
		// false.
		this.sprite.paintFrame(renderMode, g, x, y, flipH, flipV, frame, flags, false);
	}

	public static void renderAll(Graphics g, int offsetX, int offsetY) {
		visibleCount = 0;
		// Only the first World.drawCount slots are considered here, while the animation pass
		// covers all count slots.
		for (int i = 0; i < World.drawCount; i++) {
			Entity entity = entities[i];
			if (entity == null || entity.state == 5) {
				continue;
			}
			if (entity.dead && !entity.hidden) {
				entity.onScreen = false;
			} else {
				// The view is 240 by 320. With offsetX 0, posX 100 and bounds -8..8, the entity
				// spans 92..108 and is on screen. With offsetY 0, posY 50, boundTop -8 and
				// boundBottom -32, it passes because 42 >= 0 and 18 <= 320.
				entity.onScreen = entity.posX + entity.boundRight >= offsetX
						&& entity.posX + entity.boundLeft <= offsetX + 240
						&& entity.posY + entity.boundTop >= offsetY
						&& entity.posY + entity.boundBottom <= offsetY + 320;
			}
			if (entity.onScreen) {
				// State 2 is painted before flushRender, so it sits beneath everything drawn after
				// it.
				if (entity.state == 2) {
					// State 2: draw immediately without sorting
					entity.drawSelf(g, offsetX, offsetY);
				} else {
					// Insert into the visible array in draw order
					int insertIdx = 0;
					// Linear scan: the entity goes after every entry that isBeforeInOrder places
					// ahead of it.
					while (insertIdx < visibleCount
							&& Entity.isBeforeInOrder(insertIdx, entity)) {
						insertIdx++;
					}
					System.arraycopy(visibleEntities, insertIdx, visibleEntities, insertIdx + 1,
							visibleCount - insertIdx);
					visibleEntities[insertIdx] = entity;
					visibleCount++;
				}
			} else if (!entity.triggerable || entity.flat) {
				// Not triggerable or flat: skip
			} else {
				// Off-screen triggerable, non-flat entities are flagged on screen without being
				// drawn.
				entity.onScreen = true;
			}
		}

		// Extra entities
		for (int i = 0; i < extraCount; i++) {
			Entity ex = extraEntities[i];
			if (ex == null || ex.state == 5) {
				continue;
			}
			// An extra entity dies once its animation has ended.
			if (ex.animEnded) ex.dead = true;
			if (!ex.dead) {
				// visibleEntities is sized to count, so each extra entity may need one more slot.
				if (visibleCount > visibleEntities.length - 1) {
					Entity[] old = visibleEntities;
					visibleEntities = new Entity[visibleCount + 1];
					System.arraycopy(old, 0, visibleEntities, 0, visibleCount);
				}
				insertSorted(ex, 0, visibleCount - 1, visibleEntities);
			}
		}

		// Draw sorted entities back to front
		Game.flushRender();
		for (int i = 0; i < visibleCount; i++) {
			if (!visibleEntities[i].hidden) {
				visibleEntities[i].drawSelf(g, offsetX, offsetY);
			}
			// Active creature effects on this entity?
			if (Game.player != null && visibleEntities[i].equals(Game.player.getSprite())) {
				Game.player.drawEffects(g, -offsetX, -offsetY);
				Game.player.drawPopups(g, offsetX, offsetY);
				if (Game.player.isAnimDone()) {
					Game.player.advanceAnim();
				}
			}

			// Monster rendering
			if (visibleEntities[i].monsterIndex >= 0) {
				Enemy enemy = Game.monsters[visibleEntities[i].monsterIndex];
				// A hidden monster in mode 4 draws only its popup and skips the marker, drawEntity
				// and overlay.
				if (visibleEntities[i].hidden
						&& Game.mode == 4) {
					enemy.drawPopup(g, offsetX, offsetY);
					continue;
				}
				enemy.guarded = true;
				enemy.drawHealthBar(g, -offsetX, -offsetY);
				if (enemy.hideBar == 0) {
					// blinkCounter is shared by every monster drawn and cycles from 0 to 6. At 4
					// to 6 the marker drops 2 pixels, which makes it bob.
					int barOffset = blinkCounter > 3 ? 0x2 : 0x0;
					blinkCounter++;
					if (blinkCounter > 0x6) {
						blinkCounter = 0;
					}
					int barX = enemy.getSprite().posX - offsetX;
					int barY = enemy.getSprite().posY - offsetY - enemy.getHeight2() - 5 + barOffset;
					// The clip covers a 10 by 10 box around the marker: a black outer triangle
					// with a red triangle inside it.
					Sprite.setClip(g, barX - 5, barY - 5, 0xa, 0xa);
					g.setColor(0x0);
					g.fillTriangle(barX, barY, barX - 5, barY - 5, barX + 5, barY - 5);
					g.setColor(0xff0000);
					g.fillTriangle(barX, barY - 1, barX - 3, barY - 4, barX + 3, barY - 4);
				}
				if (enemy.sprite != null && !enemy.animStopped) {
					enemy.draw(g, offsetX, offsetY);
				}
			}

			// Per-entity extras drawn at the entity's upper bound
			Game.drawEntity(g, visibleEntities[i],
					visibleEntities[i].posX - offsetX,
					visibleEntities[i].posY - offsetY + visibleEntities[i].boundBottom);

			if (visibleEntities[i].overlayIndex < 0) {
				// no overlay
			} else {
				Entity player = Game.player.getSprite();
				// -1 replaces renderMode for the overlay, which is shifted 3 pixels right.
				player.sprite.paintFrame(-1, g,
						visibleEntities[i].posX - offsetX + 0x3,
						visibleEntities[i].posY - offsetY + visibleEntities[i].boundBottom,
						player.flipX, player.flipY, player.frame, 0x0, true);
				if (Game.shouldAnimate()) player.updateAnim();
				// When the player's animation ends, the overlay is cleared and the player is
				// reset.
				if (player.animEnded) {
					visibleEntities[i].overlayIndex = -1;
					Game.resetPlayer();
				}
			}
		}
		// Update all entity animations
		if (Game.shouldAnimate()) {
			for (int i = 0; i < count; i++) {
				Entity e = entities[i];
				if (e == null || e.state == 5 || e.dead) continue;
				e.updateAnim();
				if (e.monsterIndex < 0) continue;
				Enemy enemy = Game.monsters[e.monsterIndex];
				if (enemy.escapeCell != null) {
					enemy.escapeCell.onUpdate();
				}
				if (enemy.sprite != null && !enemy.animStopped) {
					if (Game.shouldAnimate()) {
						enemy.advanceAnimation();
					}
					if (enemy.animFinished) {
						enemy.finishAnimation();
					}
				}
			}
		}
	}

	/**
	 * Returns true when the entry at idx should be drawn before entity. State 3 goes after all
	 * others, ordered by spawnTime, and the rest are ordered by posY. On equal posY 50, a flat
	 * entity returns false and goes before the existing entry, while a non-flat one goes after it.
	 */
	private static boolean isBeforeInOrder(int idx, Entity entity) {
		if (entity.state == 3) {
			if (visibleEntities[idx].state == 3) {
				if (visibleEntities[idx].spawnTime < entity.spawnTime) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		if (visibleEntities[idx].state == 3) {
			return false;
		}
		if (entity.flat) {
			if (visibleEntities[idx].posY < entity.posY) {
				return true;
			} else {
				return false;
			}
		}
		if (visibleEntities[idx].posY <= entity.posY) {
			return true;
		} else {
			return false;
		}
	}


	// Binary-search insertion into the given array
	private static void insertSorted(Entity entity, int low, int high, Entity[] arr) {
		// Once the range is empty, low is the insertion point. The tail shifts right, which needs
		// one spare slot.
		if (low > high) {
			System.arraycopy(arr, low, arr, low + 1, visibleCount - low);
			arr[low] = entity;
			visibleCount++;
			return;
		}
		// This picks the upper middle. With low 0 and high 3, mid = 4/2 + 0 = 2.
		int mid = ((high - low + 1) / 2) + low;
		if (isBeforeInOrder(mid, entity)) {
			insertSorted(entity, mid + 1, high, arr);
		} else {
			insertSorted(entity, low, mid - 1, arr);
		}
	}

	// Draw this entity on screen
	public final void drawSelf(Graphics g, int offsetX, int offsetY) {
		// Position is converted to screen coordinates by subtracting the camera offset.
		this.sprite.paintFrame(renderMode, g, this.posX - offsetX, this.posY - offsetY, this.flipX, this.flipY, this.frame, this.flipMode, true);
	}

	// Set animation
	public final void setAnim(int animId, boolean forceRestart) {
		// The animation restarts only on a new animId or when forceRestart is set, so calling this
		// every frame keeps it running.
		if (forceRestart || this.animId != animId) {
			this.animId = (short) animId;
			this.frameIndex = 0;
			this.frame = (short) this.sprite.getCellIndex(this.animId, this.frameIndex);
			this.frameTicks = 0;
			this.animEnded = false;
		}
	}

	public final void updateAnim() {
		// frameTicks counts calls. With a cell width of 3, the frame advances on the third call.
		this.frameTicks++;
		if (this.frameTicks < this.sprite.getCellWidth(this.animId, this.frameIndex)) {
			return;
		}
		this.frameChanged = false;
		this.frameIndex++;
		// A looping animation wraps to 0, while a non-looping one stays on its last cell.
		// animEnded stays true until setAnim resets it.
		if (this.frameIndex >= this.sprite.getCellCount(this.animId)) {
			this.animEnded = true;
			if (this.loop) {
				this.frameIndex = 0;
			} else {
				this.frameIndex--;
			}
			if (this.timeout == -2) {
				this.dead = true;
				this.timeout = -1;
			}
		}
		this.frame = (short) this.sprite.getCellIndex(this.animId, this.frameIndex);
		this.frameTicks = 0;
		// The timeout is checked only when a frame advances, so expiry can lag by up to one cell's
		// duration.
		if (this.timeout > 0 && this.timeout < Game.gameTime - this.spawnTime) {
			this.loop = false;
			this.timeout = -1;
			this.dead = true;
		}
	}

	// Peek ahead in animation for frame lookup
	public final int peekFrame(int offset) {
		// There is no wraparound: past the last cell it returns the current frame.
		int nextIndex = this.frameIndex + offset;
		if (nextIndex < this.sprite.getCellCount(this.animId)) {
			return this.sprite.getCellIndex(this.animId, nextIndex);
		}
		return this.frame;
	}

	public final int getStatusFrame(int targetId, int flag) {
		// Both arguments are ignored. It returns the first cell of animation 42 if that animation
		// has any cells.
		if (0 < this.sprite.getCellCount(42)) {
			return this.sprite.getCellIndex(42, 0);
		}
		return this.frame;
	}



}
