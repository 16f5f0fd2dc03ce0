/** A screen that GameScreen creates and shows; BaseCanvas is one */
public interface MenuScreen {
}
