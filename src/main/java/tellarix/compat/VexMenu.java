package tellarix.compat;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;

/**
 * Routes clicked() to vexClicked() with a quick-move flag instead of the
 * input type. vanillaClick() runs the base implementation with the input
 * of the click currently being handled.
 */
public abstract class VexMenu extends AbstractContainerMenu {

    private ContainerInput current;

    protected VexMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }

    @Override
    public final void clicked(int slotId, int button, ContainerInput type, Player player) {
        // Stored so vanillaClick can pass on the real input type, which vexClicked only sees
        // reduced to a boolean.
        this.current = type;
        try {
            vexClicked(slotId, button, type == ContainerInput.QUICK_MOVE, player);
        } finally {
            // Cleared in finally so a throwing handler does not leave a stale input behind for a
            // later call.
            this.current = null;
        }
    }

    protected abstract void vexClicked(int slotId, int button, boolean quickMove, Player player);

    /**
     * Only meaningful while inside vexClicked; called at any other time it hands null to the base
     * clicked().
     */
    protected final void vanillaClick(int slotId, int button, Player player) {
        super.clicked(slotId, button, this.current, player);
    }
}
