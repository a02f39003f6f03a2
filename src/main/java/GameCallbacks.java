/**
 * Callbacks a game screen implements: lifecycle, per-tick update, key events and drawing through a
 * SpriteRenderer.
 */
public interface GameCallbacks
{
	public void init(); 
	public void onShow(); 
	public void onHide(); 
	public void update();
	public void onKeyPressed(int keyCode); 
	public void onKeyReleased(int keyCode); 
	public void render(SpriteRenderer renderer); 
}
