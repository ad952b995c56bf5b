/*
 * Simulates one fighter in a side-view brawl: per-frame movement, facing, walking, jumping,
 * charged launches, attacks and knockdown, plus loading its stats and sprite sheet. update is the
 * per-frame driver. It picks the nearest opponent, integrates velocity into position, clamps to
 * the arena, then runs a state machine over states 3, 4 and 5, branching further on the current
 * animation. Actions arrive through triggerAction and the KeyController's keyStates. checkHits
 * marks struck opponents through hitByAttack and lastAttacker. loadCharacter must run before
 * update because it fills the stats, attack tables and sprite, and reset needs input to be set
 * already.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Fighter extends AnimatedSprite implements Task {
   /**
    * Floor line; applyGravity snaps getY back to it once the fighter drops below it.
    */
   public int groundY;
   /**
    * Set to the rightEdge passed in minus 32, so getX is clamped 32 short of that edge.
    */
   public int rightLimit;
   public int leftLimit;
   /**
    * update takes gravity * frameTime >> 7 off velocityY each frame; at a 50 ms frame that is
    * 4000*50 >> 7 = 1562.
    */
   public final int gravity = 4000;
   public final int attackWindowMs = 600;

   public int characterId;
   public String characterName;
   public boolean visible;

   public int velocityX;
   /**
    * Positive values move the fighter up, because update subtracts velocityY from posY.
    */
   public int velocityY;
   /**
    * Horizontal takeoff speed. Air steering sets velocityX to this value plus or minus airSpeed
    * instead of accumulating, so holding a key never goes past that.
    */
   public int savedVelocityX;
   /**
    * -1, 0 or 1 for the last walk direction, set by moveStep. startLaunch reads it to pick the
    * angle, and the ground state clears it unless the fighter is walking or charging.
    */
   public int moveDir = 0;
   /**
    * Row of attackData for the attack in progress, or -1 for none; while it is set, triggerAction
    * ignores new actions.
    */
   public int attackIndex = -1;
   public int comboCount;
   /**
    * 1 draws the sprite plain and -1 draws it mirrored; only turnAround changes it.
    */
   public int facing = 1; 

   public int stateTimer = 0;
   // 3 = on the ground, 4 = in the air, 5 = knocked out
   public int state = 3; 
   /**
    * Stamped by selectAnimation; attack timing and launch charge are both measured from this
    * moment.
    */
   public long lastActionTime = 0L;
   /**
    * Time a knocked-out fighter landed, set by applyGravity in state 5.
    */
   public long knockdownTime = 0L;
   /**
    * Attacks from triggerAction need Game.now past this; when an attack ends, checkHits sets it
    * from column 6 of the attack's row.
    */
   public long cooldownUntil = 0L; 
   /**
    * While recovering, opponents' checkHits skip this fighter and paint blinks it; update clears
    * the flag once Game.now passes this.
    */
   public long recoverAt;
   public Fighter partner = null; 

   /**
    * Makes the knockback velocity for animation 6 apply only on the first frame.
    */
   public boolean jumpStarted = false;
   /**
    * Set by an opponent's checkHits; within this class it is otherwise only cleared by reset.
    */
   public boolean hitByAttack = false;
   public boolean recovering = false;
   /**
    * While true, a fighter lying in animation 5 stays down even after knockdownDelay has passed.
    */
   public boolean guarded;
   
   public int maxHealth;
   public int moveSpeed;
   public int attackPower;
   public int attackLockMs;
   public int attackDelay; 
   public int knockdownDelay;
   public int airSpeed;
   public int stunDuration;
   /**
    * Index 0 is the speed update uses on both axes for the jump out of a ground attack.
    */
   public int[] jumpVelocities; 
   /**
    * One row per attack: columns 0 and 2 are horizontal offsets from the centre, 1 and 3 vertical
    * offsets from getY, column 6 is the cooldown and column 7 the attack's length in ms.
    */
   public int[][] attackData = new int[4][8]; 
   /**
    * Hurtbox in the same layout as the first four attackData columns: 0 and 2 horizontal from the
    * centre, 1 and 3 vertical from getY.
    */
   public int[] hitbox = new int[4]; 

   public KeyController input = null;
   public Fighter nearestOpponent = null;
   public Fighter lastAttacker = null;

   public static Player wooshSound = null;
   public int publishedState = 0;

   public Fighter(int startY, int leftEdge, int rightEdge) {
      this.opponents = new Fighter[2];
      this.groundY = startY;
      this.rightLimit = rightEdge - 32;
      this.leftLimit = leftEdge;
   }

   /**
    * Only the first opponentCount entries are read; with fewer than two, entry 0 is taken as
    * nearest without any distance check.
    */
   public Fighter[] opponents;
   public int opponentCount;

   public void update() {
      long deltaTime = Game.frameTime;
      this.selectNearestOpponent();
      // Recovery ends only once recoverAt is strictly before Game.now.
      if (this.recovering && this.recoverAt < Game.now) {
         this.recovering = false;
      }

      // velocities are fixed point with 10 fractional bits
      this.posX += FixedMath.sign(this.velocityX) * ((int)deltaTime * Math.abs(this.velocityX) >> 10);
      // Sign and magnitude are handled separately so that truncation goes toward zero both ways;
      // for example, v = -1536 with dt 1 moves -1, where a plain shift would give -2.
      this.posY -= FixedMath.sign(this.velocityY) * ((int)deltaTime * Math.abs(this.velocityY) >> 10);
      // Only x is clamped here; the vertical limit is handled by applyGravity.
      if (this.getX() > this.rightLimit) {
         this.setX(this.rightLimit);
      } else if (this.getX() < this.leftLimit) {
         this.setX(this.leftLimit);
      }

      // When facing equals the sign of our x minus the opponent's, the opponent is behind us. For
      // example, at x 40 facing 1 with the opponent at 100, sign(-60) = -1, so there is no turn.
      if (this.state != 5 && this.facing == FixedMath.sign(this.getX() - this.nearestOpponent.getX())) {
         this.turnAround();
      }

      // Facing into a wall at either arena limit also turns the fighter around.
      if (this.getX() == this.rightLimit && this.facing == 1 || this.getX() == this.leftLimit && this.facing == -1) {
         this.turnAround();
      }

      switch (this.state) {
         case 3:
            // On the ground, velocity is rebuilt every frame, so walking only moves the fighter
            // while moveStep keeps adding to it.
            this.velocityX = 0;
            this.velocityY = 0;
            switch (this.currentAnim) {
               case 0:
                  // The idle animation advances by moveSpeed*dt*animFrames/32, half the walking
                  // rate used in moveStep.
                  this.frameTime = (int)(this.frameTime + (this.moveSpeed * deltaTime * this.animFrames >> 5));
                  this.advanceFrame();
                  break;
               case 1:
                  // keyStates[6] walks in +x (dir 1) and keyStates[4] in -x; with neither held,
                  // the fighter goes back to idle.
                  if (this.input.keyStates[6]) {
                     this.velocityX = this.velocityX + this.moveStep(1);
                  } else if (this.input.keyStates[4]) {
                     this.velocityX = this.velocityX + this.moveStep(-1);
                  } else {
                     this.selectAnimation(0);
                  }
                  break;
               case 2:
                  // Animation 2 is the launch charge started by action 5; startLaunch fires it
                  // once its timing allows.
                  this.startLaunch(this.facing);
                  break;
               // Any other ground animation runs its hit check, then jumps along the facing at
               // jumpVelocities[0] on both axes and switches to the air state.
               default:
                  this.checkHits();
                  this.velocityX = this.facing * this.jumpVelocities[0];
                  this.velocityY = this.jumpVelocities[0];
                  this.state = 4;
            }

            // moveDir survives only while walking or charging, so a launch from standing uses the
            // angle based on facing.
            if (this.currentAnim != 1 && this.currentAnim != 2) {
               this.moveDir = 0;
            }
            break;
         case 4:
            // A landing ends this frame's air logic early.
            if (this.applyGravity()) {
               return;
            }

            switch (this.currentAnim) {
               case 3:
                  // Animation 3 switches to 4 once velocityY turns negative, then falls through
                  // into the shared air steering.
                  if (this.velocityY < 0) {
                     this.selectAnimation(4);
                  }
               case 4:
                  if (this.input.keyStates[6]) {
                     this.velocityX = this.savedVelocityX + this.airSpeed;
                  } else if (this.input.keyStates[4]) {
                     this.velocityX = this.savedVelocityX - this.airSpeed;
                  }
                  break;
               default:
                  // Attack animations keep their hit check running in the air until checkHits or a
                  // landing ends them.
                  this.checkHits();
            }
            break;
         case 5: 
            switch (this.currentAnim) {
               case 5: 
                  // The fighter stays down until knockdownDelay ms after landing; getting up
                  // starts stunDuration ms of recovery.
                  long knockdownEnd = this.knockdownTime + this.knockdownDelay;
                  if (knockdownEnd < Game.now && !this.guarded) {
                     this.state = 3;
                     this.jumpStarted = false;
                     this.recovering = true;
                     this.recoverAt = this.stunDuration + Game.now;
                     if (!this.input.keyStates[6] && !this.input.keyStates[4]) {
                        this.selectAnimation(0);
                     } else {
                        this.selectAnimation(1);
                     }
                  }
                  break;
               case 6: 
                  if (!this.jumpStarted) {
                     // Knockback is 16 << 10 upward and 6 << 10 horizontally, opposite to the
                     // facing direction.
                     this.velocityY = 16384;
                     this.velocityX = -(this.facing * 6 << 10);
                     this.jumpStarted = true;
                  }

                  // A landing here stamps knockdownTime and switches to animation 5, the lying
                  // case above.
                  this.applyGravity();
                  break;
            }
      }
   }

   public void selectNearestOpponent() {
      // Picks by Manhattan distance among opponents that are not knocked out; if every one is
      // knocked out, bestIdx stays 0.
      if (this.opponentCount < 2) {
         this.nearestOpponent = this.opponents[0];
      } else {
         int bestDist = 9999999;
         int bestIdx = 0;

         for (int i = 0; i < this.opponentCount; i++) {
            if (this.opponents[i].state != 5) {
               int dist = Math.abs(this.getX() - this.opponents[i].getX())
                  + Math.abs(this.getY() - this.opponents[i].getY());
               if (dist < bestDist) {
                  bestDist = dist;
                  bestIdx = i;
               }
            }
         }

         this.nearestOpponent = this.opponents[bestIdx];
      }
   }

   /**
    * Flips between the mirrored and the plain sprite. It does nothing while knocked out.
    */
   public void turnAround() {
      if (this.state != 5) {
         if (this.facing == 1) {
            this.facing = -1;
            this.sprite.setTransform(Sprite.TRANS_MIRROR);
         } else {
            this.facing = 1;
            this.sprite.setTransform(Sprite.TRANS_NONE);
         }
      }
   }

   public void selectAnimation(int animId) {
      super.selectAnimation(animId);
      // This stamp lets checkHits and startLaunch measure how long the current animation has run.
      this.lastActionTime = Game.now;
   }

   /**
    * Restarts in the air with animation 4, so applyGravity drops the fighter onto groundY; input
    * must already be set.
    */
   public void reset() {
      super.reset();
      this.input.reset();
      this.selectAnimation(4);
      this.state = 4;
      this.velocityX = 0;
      this.velocityY = 0;
      this.savedVelocityX = 0;
      this.moveDir = 0;
      this.attackIndex = -1;
      this.lastActionTime = 0L;
      this.knockdownTime = 0L;
      this.cooldownUntil = 0L;
      this.jumpStarted = false;
      this.hitByAttack = false;
      this.recovering = false;
      this.guarded = false;
   }

   public void triggerAction(int actionId) {
      // Ignored during an attack, a launch charge or a knockdown.
      if (this.attackIndex < 0 && this.currentAnim != 2 && this.state != 5) {
         switch (actionId) {
            // Actions 9, 3, 7 and 1 start attackData rows 0 to 3 with animations 7, 8, 9 and 10,
            // each only once the cooldown has passed.
            case 1:
               if (this.cooldownUntil < Game.now) {
                  this.selectAnimation(10);
                  this.attackIndex = 3;
               }
               break;
            case 3:
               if (this.cooldownUntil < Game.now) {
                  this.selectAnimation(8);
                  this.attackIndex = 1;
               }
               break;
            case 4:
            case 6:
               // Walking can only start on the ground; in the air these keys steer through
               // keyStates instead.
               if (this.state == 3) {
                  this.selectAnimation(1);
               }
               break;
            case 5:
               // Starts the charge with no cooldown check; lastActionTime then marks when the
               // charge began.
               this.selectAnimation(2);
               break;
            case 7:
               if (this.cooldownUntil < Game.now) {
                  this.selectAnimation(9);
                  this.attackIndex = 2;
               }
               break;
            case 9:
               if (this.cooldownUntil < Game.now) {
                  this.selectAnimation(7);
                  this.attackIndex = 0;
               }
         }
      }
   }

   public void paint(Graphics g) {
      if (this.visible) {
         if (this.recovering) {
            // While recovering, the sprite is drawn only in the second half of each 300 ms cycle,
            // which makes it blink.
            if (Game.now % 300L > 150L) {
               super.paint(g);
            }
         } else {
            super.paint(g);
         }

         g.setColor(Game.colorRed);
      }
   }

   public int centerX() {
      // Horizontal centre, 16 pixels right of getX; checkHits uses the same offset for its boxes.
      return this.getX() + 16;
   }

   public int centerXFixed() {
      // Centre x in fixed point with 8 fractional bits.
      return this.centerX() << 8;
   }

   private void checkHits() {
      if (this.attackIndex >= 0) {
         // Nothing happens until attackLockMs has passed since the attack animation started.
         if (this.lastActionTime + this.attackLockMs <= Game.now) {
            // On the first active frame, the frame index moves to 1 and the swing sound plays; the
            // index check keeps this to a single time.
            if (this.frameIndex == 0) {
               this.frameIndex = 1;
               MidiPlayer.play(wooshSound, 1);
            }

            // After column 7 ms the attack ends and its cooldown starts. The pose returns to idle
            // on the ground, or in the air to 4 if falling and 3 otherwise.
            if (this.lastActionTime + this.attackData[this.attackIndex][7] < Game.now) {
               this.cooldownUntil = Game.now + this.attackData[this.attackIndex][6];
               this.attackIndex = -1;
               if (this.state == 3) {
                  this.selectAnimation(0);
               } else if (this.velocityY < 0) {
                  this.selectAnimation(4);
               } else {
                  this.selectAnimation(3);
               }
            } else {
               // Opponents that are knocked out or recovering can't be hit. Facing 1 with x 50 and
               // columns 0 and 2 set to 4 and 20, the attack spans 70 to 86; facing -1 mirrors
               // both boxes around each centre.
               for (int i = 0; i < this.opponentCount; i++) {
                  if (this.opponents[i].state != 5 && !this.opponents[i].recovering) {
                     if (this.facing == 1) {
                        if (this.boxesOverlap(
                           this.getX() + 16 + this.attackData[this.attackIndex][0],
                           this.getY() + this.attackData[this.attackIndex][1],
                           this.getX() + 16 + this.attackData[this.attackIndex][2],
                           this.getY() + this.attackData[this.attackIndex][3],
                           this.opponents[i].getX() + 16 - this.opponents[i].hitbox[2],
                           this.opponents[i].getY() + this.opponents[i].hitbox[1],
                           this.opponents[i].getX() + 16 - this.opponents[i].hitbox[0],
                           this.opponents[i].getY() + this.opponents[i].hitbox[3]
                        )) {
                           // No damage is applied here; the hit is only recorded on the opponent.
                           this.opponents[i].hitByAttack = true;
                           this.opponents[i].lastAttacker = this;
                        }
                     } else if (this.boxesOverlap(
                        this.getX() + 16 - this.attackData[this.attackIndex][2],
                        this.getY() + this.attackData[this.attackIndex][1],
                        this.getX() + 16 - this.attackData[this.attackIndex][0],
                        this.getY() + this.attackData[this.attackIndex][3],
                        this.opponents[i].getX() + 16 + this.opponents[i].hitbox[0],
                        this.opponents[i].getY() + this.opponents[i].hitbox[1],
                        this.opponents[i].getX() + 16 + this.opponents[i].hitbox[2],
                        this.opponents[i].getY() + this.opponents[i].hitbox[3]
                     )) {
                        this.opponents[i].hitByAttack = true;
                        this.opponents[i].lastAttacker = this;
                     }
                  }
               }
            }
         }
      }
   }

   private int moveStep(int dir) {
      long deltaTime = Game.frameTime;
      this.moveDir = dir;
      // Walking advances the animation twice as fast as idle, with shift 4 instead of 5.
      this.frameTime = (int)(this.frameTime + (this.moveSpeed * deltaTime * this.animFrames >> 4));
      this.advanceFrame();
      // Returns full moveSpeed toward the facing side and 7/8 of it away from it. For example,
      // moveSpeed 8 facing 1 gives 8192 for dir 1 and -(8-1) << 10 = -7168 for dir -1.
      return dir == this.facing ? dir * (this.moveSpeed << 10) : dir * (this.moveSpeed - (this.moveSpeed >> 3) << 10);
   }

   private void startLaunch(int facing) {
      // Fires once attackDelay has passed since the charge began and either 600 ms have passed or
      // key 5 is released, so the charge caps at 600 ms.
      if (this.lastActionTime + this.attackDelay < Game.now
         && (this.lastActionTime + 600L < Game.now || !this.input.keyStates[5])) {
         int chargeMs = (int)(Game.now - this.lastActionTime);
         if (chargeMs > 600) {
            chargeMs = 600;
         }

         // Power grows linearly with charge time; a full 600 ms charge gives 5 times attackPower.
         int power = chargeMs * this.attackPower / 120;
         int verticalAngle;
         // moveDir 1 picks 65 and -1 picks 115; standing picks 82 or 98 by facing, each pair lying
         // evenly either side of 90.
         if (this.moveDir == 1) {
            verticalAngle = 65;
         } else if (this.moveDir == -1) {
            verticalAngle = 115;
         } else if (facing > 0) {
            verticalAngle = 82;
         } else {
            verticalAngle = 98;
         }

         this.velocityX = power * FixedMath.cosOf(verticalAngle) >> 2;
         this.velocityY = power * FixedMath.sinOf(verticalAngle) >> 2;
         // Air steering is measured from this takeoff speed.
         this.savedVelocityX = this.velocityX;
         this.state = 4;
         this.selectAnimation(3);
      }
   }

   public boolean applyGravity() {
      // Gravity is applied first, so even the landing frame adds it before velocity is zeroed.
      this.velocityY -= (int)(this.gravity * Game.frameTime >> 7);
      if (this.getY() > this.groundY) {
         this.setY(this.groundY);
         this.velocityX = 0;
         this.velocityY = 0;
         // Landing from a jump or launch cancels any air attack and picks walking or idle from the
         // held keys; a knocked-out fighter starts lying down instead.
         if (this.state == 4) {
            this.state = 3;
            this.attackIndex = -1;
            if (!this.input.keyStates[6] && !this.input.keyStates[4]) {
               this.selectAnimation(0);
            } else {
               this.selectAnimation(1);
            }
         } else if (this.state == 5) {
            this.knockdownTime = Game.now;
            this.selectAnimation(5);
         }

         // true means the fighter reached the ground this frame, which makes update skip the rest
         // of the air logic.
         return true;
      } else {
         return false;
      }
   }

   /**
    * Box A runs from (x1,y1) to (x2,y2) and box B from (x3,y3) to (x4,y4), each with the smaller
    * coordinates first. Returns false if they are apart on either axis, and touching edges count
    * as overlapping.
    */
   private boolean boxesOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      if (x3 > x2) {
         return false;
      } else if (x4 < x1) {
         return false;
      } else if (y4 < y1) {
         return false;
      } else {
         return y3 > y2 ? false : true;
      }
   }

   /**
    * args[0] is the character id as an Integer and args[1] the bot flag as a Boolean.
    */
   public void execute(Object[] args) {
      this.loadCharacter((Integer)args[0], (Boolean)args[1]);
   }

   public void loadCharacter(int characterId, boolean isBot) {
      TaskQueue.taskCount++;
      // Looks for the bundled resource first; if it is absent, the record-store record with the
      // same id is used.
      byte[] data = DataLoader.readResourceBytes("/characters/" + characterId + "/character.bca");
      int offset = 0;
      if (data == null) {
         try {
            RecordStore store = RecordStore.openRecordStore("characters", true);
            try {
               data = store.getRecord(characterId);
            } finally {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            System.out.println("Error character " + characterId + " not loaded");
            // On failure the fighter's stats stay unfilled, and taskCount has already been
            // incremented.
            return;
         }
      }

      // Fields are read in a fixed order; each nextToken call reads up to the given delimiter
      // byte, leaves the text in DataLoader.token and returns the offset to continue from.
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.characterId = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.characterName = new String(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.maxHealth = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.moveSpeed = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.attackPower = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.attackDelay = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.knockdownDelay = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.airSpeed = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)44);
      this.stunDuration = Integer.parseInt(DataLoader.token);
      offset = DataLoader.nextToken(data, offset, (byte)59);
      this.attackLockMs = Integer.parseInt(DataLoader.token);
      // Each array is parsed at the current offset, then a nextToken call to byte 125 skips past
      // it; the order jump velocities, attack matrix, hurtbox must match the data.
      this.jumpVelocities = DataLoader.parseIntArray(data, offset);
      offset = DataLoader.nextToken(data, offset, (byte)125);
      this.attackData = DataLoader.parseIntMatrix(data, offset);
      offset = DataLoader.nextToken(data, offset, (byte)125);
      this.hitbox = DataLoader.parseIntArray(data, offset);
      offset = DataLoader.nextToken(data, offset, (byte)125);
      // Bot data is an extra block after the hurtbox; the cast requires isBot to be true only for
      // a FightBot.
      if (isBot) {
         FightBot bot = (FightBot)this;
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.chanceToAct = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.precision = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.actionDelay = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.attackHoldTime = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.attackHoldVariance = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.closingDistance = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.closingMinHeight = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.closingIdleTime = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)59);
         bot.closingIdleVariance = Integer.parseInt(DataLoader.token);
         bot.spareSlots = DataLoader.parseIntArray(data, offset);
         offset = DataLoader.nextToken(data, offset, (byte)125);
         bot.attackDistances = DataLoader.parseIntArray(data, offset);
         offset = DataLoader.nextToken(data, offset, (byte)125);
         bot.attackWeights = DataLoader.parseIntArray(data, offset);
         offset = DataLoader.nextToken(data, offset, (byte)125);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.holdBase = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.holdJitter = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)59);
         bot.triggerDistance = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)44);
         bot.escapeDistance = Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)59);
         bot.edgeRange = Integer.parseInt(DataLoader.token);
         bot.aboveWeights = DataLoader.parseIntArray(data, offset);
         offset = DataLoader.nextToken(data, offset, (byte)125);
         bot.belowWeights = DataLoader.parseIntArray(data, offset);
         offset = DataLoader.nextToken(data, offset, (byte)125);
      }

      Image img = null;
      String prefix = "characterimg ";

      try {
         // The sprite sheet comes from a bundled image first; if that fails, img stays null and
         // the image embedded in the data is used.
         img = TaskQueue.loadCachedImage("/characters/" + characterId + "/animation.png", prefix + characterId);
         this.createSprite(img);
      } catch (Exception e) {
      }

      if (img == null) {
         // For the embedded image, the parser skips to byte 36, skips the number of bytes given by
         // the next token, then reads the image length and decodes that many bytes from the
         // current offset.
         offset = DataLoader.nextToken(data, offset, (byte)36);
         offset = DataLoader.nextToken(data, offset, (byte)59);
         offset += Integer.parseInt(DataLoader.token);
         offset = DataLoader.nextToken(data, offset, (byte)59);
         int imageSize = Integer.parseInt(DataLoader.token);

         try {
            this.createSprite(TaskQueue.createCachedImage(data, offset, imageSize, prefix + characterId));
            offset += imageSize;
         } catch (Exception e) {
            System.out.println("RMS image load failed");
         }
      }

      // The swing sound is static, so all fighters share it and it is created only once.
      if (wooshSound == null) {
         wooshSound = MidiPlayer.create("/worlds/all/woosh.amr", "audio/amr");
      }
   }
}
