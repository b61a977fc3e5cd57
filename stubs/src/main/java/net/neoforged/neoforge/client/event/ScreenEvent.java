// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/** Game-bus events about a screen. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen laid out its widgets; listeners may add more. */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<AbstractWidget> add;

        protected Init(Screen screen, Consumer<AbstractWidget> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(AbstractWidget widget) {
            add.accept(widget);
        }

        /** Fired after the screen's own init. */
        public static class Post extends Init {
            public Post(Screen screen, Consumer<AbstractWidget> add) {
                super(screen, add);
            }
        }
    }
}
