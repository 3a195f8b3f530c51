package unnamed;

public final class ScriptVm {
    private static int[] slots;
    private static int[] vars;
    private static int[] stack;
    private static short[] stackKinds;
    private static short[] stackAux;
    private static int stackTop = 0;
    private int[][] memory;
    private int callDepth = 0;
    private int[] returnStack;
    private int[] frame;
    private int pc;
    public boolean finished;
    private Game host;
    private short[] jumpTable;
    private byte[] code;
    private byte[] opcodes;
    private byte[] operands;
    private boolean running;

    public static void initTables() {
        slots = new int[0x04];
        vars = new int[0x1a];
        stack = new int[0x0f];
        stackKinds = new short[0x0f];
        stackAux = new short[0x0f];
    }

    public ScriptVm(Game host) {
        this.host = host;
        this.frame = new int[8];
        this.memory = new int[3][];
        this.memory[1] = vars;
        this.memory[2] = slots;
        this.memory[0] = this.frame;
        this.callDepth = 0;
        this.returnStack = new int[16];
    }

    public final void load(int scriptId, short[] jumpTable, byte[] code, byte[] opcodes, byte[] operands) {
        this.jumpTable = jumpTable;
        this.code = code;
        this.opcodes = opcodes;
        this.operands = operands;
    }

    public final void enterBlock(int block) {
        this.frame[0] = block;
        this.pc = this.jumpTable[block];
        this.frame[1] = 0;
        this.frame[2] = -1;
        this.callDepth = 0;
    }


    public final void run() {

        if (this.frame[3] > 0) {
            --this.frame[3];
        } else {
            for (this.running = true; this.running; ) {

                this.finished = this.pc >= this.jumpTable[this.frame[0] + 1];
                if (this.finished) {
                    return;
                }

                int start = this.pc;
                ScriptVm vm = this;
                byte command = vm.code[start];
                stackTop = 0;

                int pos = start;

                // Operands follow until the next non-zero command byte
                do {
                    switch (vm.opcodes[pos]) {
                        case 32:
                            stack[stackTop] = 255 & vm.operands[pos];
                            stackKinds[stackTop] = vm.opcodes[pos];
                            pos++;
                            break;
                        case 48:
                            stack[stackTop] = vm.operands[pos];
                            stackKinds[stackTop] = vm.opcodes[pos];
                            pos++;
                            break;
                        case 64:
                            stack[stackTop] = (short) (((255 & vm.operands[pos]) << 8) + (vm.operands[pos + 1] & 255));
                            stackKinds[stackTop] = vm.opcodes[pos];
                            pos += 2;
                            break;
                        case 80:
                            stack[stackTop] = (255 & vm.operands[pos]) << 24
                                    | (255 & vm.operands[pos + 1]) << 16
                                    | (255 & vm.operands[pos + 2]) << 8
                                    | vm.operands[pos + 3] & 255;
                            stackKinds[stackTop] = vm.opcodes[pos];
                            pos += 4;
                            break;
                        default:
                            stack[stackTop] = vm.memory[vm.opcodes[pos]][vm.operands[pos]];
                            stackKinds[stackTop] = vm.opcodes[pos];
                            stackAux[stackTop] = vm.operands[pos];
                            ++pos;
                            break;
                    }

                    ++stackTop;

                } while (vm.code[pos] == 0);

                vm.pc = pos;
                vm.running = command > 0;

                switch (command & 127) {
                    case 1:
                        if (stackTop != 1 && stack[1] > 0) {
                        }
                        break;

                    case 2:

                        vm.pc = vm.jumpTable[vm.frame[0] + 1];
                        break;

                    case 3:
                        ++vm.callDepth;
                        vm.returnStack[vm.callDepth] = vm.frame[0] | vm.pc << 16 | vm.frame[1] << 8;
                        vm.frame[0] = stack[0];
                        vm.pc = vm.jumpTable[stack[0]];
                        vm.frame[1] = 0;
                        break;

                    case 4:
                        if (vm.callDepth > 0) {
                            vm.frame[0] = vm.returnStack[vm.callDepth] & 255;
                            vm.pc = vm.returnStack[vm.callDepth] >> 16 & '\uffff';
                            vm.pc += stack[0];
                            vm.frame[1] = vm.returnStack[vm.callDepth] >> 8 & 255;
                            --vm.callDepth;
                        }
                        break;

                    case 5:
                        if (vm.frame[2] < 0) {
                            vm.enterBlock(stack[0]);
                        } else {
                            vm.enterBlock(vm.frame[2]);
                        }
                        break;

                    case 6:
                        vm.frame[1] = stack[0];
                        break;

                    case 7:
                        vm.frame[1] = 0;
                        break;

                    case 8:
                        vm.frame[1]--;
                        if (vm.frame[1] > 0) {
                            vm.pc = vm.jumpTable[vm.frame[0]] + stack[0];
                        }
                        break;

                    case 9:
                        if (stackTop == 1) {
                            vars[1] = Math.abs(stack[0]);
                        } else {
                            vm.memory[stackKinds[1]][stackAux[1]] = Math.abs(stack[0]);
                        }
                        break;

                    case 10:
                        if (stackTop == 2) {
                            vars[2] = stack[0] + stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] + stack[1];
                        }
                        break;

                    case 11:
                        if (stackTop == 2) {
                            vars[3] = stack[0] - stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] - stack[1];
                        }
                        break;

                    case 12:
                        if (stackTop == 2) {
                            vars[4] = stack[0] * stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] * stack[1];
                        }
                        break;

                    case 13:
                        if (stackTop == 2) {
                            vars[5] = stack[0] / stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] / stack[1];
                        }
                        break;

                    case 14:
                        if (stackTop == 2) {
                            vars[6] = stack[0] % stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] % stack[1];
                        }
                        break;

                    case 15:
                        if (stackTop == 2) {
                            vars[7] = stack[0] == stack[1] ? 1 : 0;
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] == stack[1] ? 1 : 0;
                        }
                        break;

                    case 16:
                        if (stackTop == 2) {
                            vars[8] = stack[0] < stack[1] ? 1 : 0;
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] < stack[1] ? 1 : 0;
                        }
                        break;
                    case 17:
                        if (stackTop == 2) {
                            vars[9] = stack[0] > stack[1] ? 1 : 0;
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] > stack[1] ? 1 : 0;
                        }
                        break;
                    case 18:
                        if (stackTop == 2) {
                            vars[10] = stack[0] <= stack[1] ? 1 : 0;
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] <= stack[1] ? 1 : 0;
                        }
                        break;
                    case 19:
                        if (stackTop == 2) {
                            vars[11] = stack[0] >= stack[1] ? 1 : 0;
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] >= stack[1] ? 1 : 0;
                        }
                        break;
                    case 20:
                        if (stackTop == 3) {
                            vars[12] = stack[1] <= stack[0] && stack[0] <= stack[2] ? 1 : 0;
                        } else {
                            vm.memory[stackKinds[3]][stackAux[3]] = stack[1] <= stack[0] && stack[0] <= stack[2] ? 1 : 0;
                        }
                        break;
                    case 21:
                        if (stackTop == 2) {
                            vars[13] = Math.min(stack[0], stack[1]);
                        } else {
                            vars[13] = Math.min(Math.min(stack[0], stack[1]), stack[2]);
                        }
                        break;
                    case 22:
                        if (stackTop == 2) {
                            vars[14] = Math.max(stack[0], stack[1]);
                        } else {
                            vars[14] = Math.max(Math.max(stack[0], stack[1]), stack[2]);
                        }
                        break;
                    case 23:
                        if (stackTop == 2) {
                            vars[15] = stack[0] & stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] & stack[1];
                        }
                        break;
                    case 24:
                        if (stackTop == 2) {
                            vars[16] = stack[0] | stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] | stack[1];
                        }
                        break;
                    case 25:
                        if (stackTop == 2) {
                            vars[17] = stack[0] ^ stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] ^ stack[1];
                        }
                        break;
                    case 26:
                        if (stackTop == 2) {
                            vars[18] = stack[0] & ~stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] & ~stack[1];
                        }
                        break;
                    case 27:
                        if (stackTop == 1) {
                            vars[19] = ~stack[0];
                        } else {
                            vm.memory[stackKinds[1]][stackAux[1]] = ~stack[0];
                        }
                        break;
                    case 28:
                        if (stackTop == 2) {
                            vars[20] = stack[0] << stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] << stack[1];
                        }
                        break;
                    case 29:
                        if (stackTop == 2) {
                            vars[21] = stack[0] >> stack[1];
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] >> stack[1];
                        }
                        break;
                    case 30:
                        if (stackTop == 2) {
                            vars[22] = stack[0] >>> (stack[1] << 2) & '\u000f';
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = stack[0] >>> (stack[1] << 2) & '\u000f';
                        }
                        break;
                    case 31:
                        if (stackTop == 2) {
                            vars[23] = Screen.random(stack[0], stack[1]);
                        } else {
                            vm.memory[stackKinds[2]][stackAux[2]] = Screen.random(stack[0], stack[1]);
                        }
                        break;
                    case 32:
                        if (stack[0] <= 0) {
                            vm.pc = vm.jumpTable[vm.frame[0]] + stack[1];
                        }
                        break;
                    case 33:
                        if (stack[0] > 0) {
                            vm.pc = vm.jumpTable[vm.frame[0]] + stack[1];
                        }
                        break;
                    case 34:
                        vars[25] = stack[0] > 0 ? stack[1] : stack[2];
                        break;
                    case 35:
                        if (stackTop == 2) {
                            vm.memory[stackKinds[0]][stackAux[0]] = stack[1];
                        } else {
                            vm.memory[stack[0]][stack[1]] = stack[2];
                        }
                        break;
                    case 36:
                        if (stackTop == 2) { //变量
                            System.out.println("S_getV 222 ");
                            vars[0] = vm.memory[stack[0]][stack[1]];
                        } else {
                            System.out.println("S_getV 11 ");
                            vm.memory[stackKinds[2]][stackAux[2]] = vm.memory[stack[0]][stack[1]];
                        }
                        break;
                    case 37:
                        vars[24] = stack[0];
                        break;
                    case 38:
                        if (stackTop == 2) {

                            if (stack[0] < vars[24]) {
                                vm.pc = vm.jumpTable[vm.frame[0]] + stack[1];
                            }
                        } else if (stack[0] >= vars[24] || stack[1] < vars[24]) {
                            vm.pc = vm.jumpTable[vm.frame[0]] + stack[2];
                        }
                        break;
                    case 39:
                        vm.pc = vm.jumpTable[vm.frame[0]] + stack[0];
                        break;
                    case 40:
                        vm.frame[3] = stack[0];
                        break;
                    case 42:
                        Game.storyScene.setBackdrop(stack[0], stack[1], stack[2], stackTop == 3 ? -1 : stack[3]);
                        break;
                    case 44:
                        Game.storyScene.requestExit();
                        break;
                    case 47:
                        Game.storyScene.startWait(stack[0]);
                        break;
                    case 48:
                        Game.storyScene.playStory(stack[0]);
                        break;
                    case 49:
                        Game.storyScene.showMenu(stack[0]);
                        break;
                    case 50:
                        Game.storyScene.closeCurtain();
                        break;
                    case 51:
                        Game.storyScene.openCurtain();
                        break;
                    case 52:
                        Game.storyScene.startEvent(stack[0]);
                        break;
                    case 53:
                        Game.storyScene.gotoLevel(stack[0]);
                        break;
                    case 54:
                        Game.storyScene.startScrolling(stack[0], stack[1]);
                        break;
                    case 56:
                        Game.storyScene.startSelectTarget();
                        break;
                    case 57:
                        Game.storyScene.moveHeroTo(stack[0]);
                        break;
                    case 58:
                        Game.storyScene.placeUnit(stack[0], stack[1]);
                        break;
                    case 59:
                        GameMain.attack += 500;
                        break;
                    case 60:
                        GameMain.defense += 500;
                        break;
                    case 61:
                        Game.storyScene.startTouch(stack[0]);
                        break;
                    case 62:
                        Game.storyScene.playHeroAction();
                        break;
                    case 63:
                        Game.storyScene.addTouch(stack[0], stack[1]);
                        break;
                    case 64:
                        Game.storyScene.onChoice(stack[0], stack[1]);
                        break;
                    case 65:
                        Game.storyScene.startCutscene(stack[0], stack[1]);
                        break;
                    case 66:
                        Game.storyScene.placeItem(stack[0], stack[1]);
                        break;
                    case 67:
                        StoryScene.setHeroDirection(stack[0]);
                        break;
                    case 68:
                        GameMain.flying = true; {
                        break;
                    }
                    case 69: {
                        Hero.currentAnim = BattleScene.victorySprite;
                        BattleScene.victorySprite.frameIndex = 0;
                        Game.storyScene.startEquipMode();
                        break;
                    }
                    case 70:
                        vm.host.stopScript();
                        StoryScene.setState(21);
                        break;
                    case 71:
                        Game.storyScene.startScreen();
                        break;
                    case 73:
                        Game.storyScene.returnToMap();
                        break;
                    case 74: {
                        Hero.currentAnim = BattleScene.defaultSprite;
                        break;
                    }
                    case 75: {
                        Hero.direction = stack[0];
                        Hero.currentAnim = Hero.pickDownAnim();
                        switch (Hero.direction) {
                            case 0: {
                                Hero.currentAnim = Hero.pickUpAnim();
                                break;
                            }
                            case 1: {
                                Hero.currentAnim = Hero.pickDownAnim();
                                break;
                            }
                            case 2:
                            case 3: {
                                Hero.currentAnim = Hero.pickSideAnim();
                            }
                        }
                        break;
                    }
                    case 76:
                        Game.storyScene.placeAccessory(stack[0], stack[1]);
                        break;
                    case 78:
                        Game.storyScene.selectTarget(stack[0]);
                        break;
                    case 79:
                        Game.storyScene.showMedal(stack[0]);
                        break;
                    case 80:
                        Game.storyScene.setItemType(stack[0]);
                        break;
                    case 81:
                        Game.storyScene.startEnding();
                        break;
                    case 82:
                        StoryScene.setCursor(stack[0]);
                        break;
                    case 83:
                        StoryScene.startPlayback(stack);
                        break;
                    case 84:
                        StoryScene.setPlaybackDurations(stack);
                        break;
                    case 85:
                        Game.storyScene.showDialogLine(stack[0], stack[1]);
                        break;
                    case 86:
                        Game.storyScene.setTileValue(stack[0], stack[1]);
                        break;
                    case 87:
                        Game.storyScene.setItemId(stack[0]);
                        break;
                    case 88:
                        Game.storyScene.startFlash(stack[0]);
                        break;
                    case 89:
                        vm.host.stopScript();
                        StoryScene.setState(19);
                        Game.storyScene.flashTimer = 0;
                        Game.storyScene.flashing = true;
                        break;
                    case 90:
                        if (GameMain.flying) {
                            GameMain.flying = false;
                            Hero.currentAnim = BattleScene.victorySprite;
                            BattleScene.victorySprite.frameIndex = 0;
                        }
                        break;
                    case 91:
                        vm.host.prepareMenu();
                        if ((MenuScreen.maxFloorPerPage = stack[0]) == 1 && Game.unlockEnabled) {
                            GameMain.flyUnlocked = true;
                        }
                        if (stackTop == 2) {
                            MenuScreen.selectedItem = stack[1];
                        }
                        Game.main.queueScene(98);
                        break;
                    case 92:
                        Game.main.queueScene(5);
                        break;
                    case 93:
                        Game.storyScene.startBlackout(stack[0]);
                        break;
                    case 94:
                        Game.storyScene.setItemTypeTile(stack[0]);
                        break;
                    case 95:
                        if (Game.canvas.isKeyHeld(0)) {
                            SoundManager.hideNotify();
                        }

                        if (!PurchaseTask.isRunning) {
                            PurchaseTask.start(0);
                        }
                        break;
                    case 96:
                        MenuScreen.keyX = stack[0];
                        MenuScreen.keyY = stack[1];
                        MenuScreen.keyW = stack[2];
                        MenuScreen.keyH = stack[3];
                        MenuScreen.gridKey = stack[4];
                        StoryScene.needsUpdate = true;
                        Game.main.queueScene(98);
                        vm.host.stopScript();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
