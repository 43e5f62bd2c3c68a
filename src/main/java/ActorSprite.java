/*
 * Draws one actor on screen. The constructor loads the actor's image from the player package
 * through GameResources.loadImage and keeps a mirrored copy of it. draw paints a power-up hint and
 * a health bar above the anchor point, then the body, and skips both overlays while the actor is
 * falling. Every position is the anchor (x, y) minus the sprite's offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ActorSprite {
	public Image image;
	public int offsetX;
	public int offsetY;
	public int index;
	public String name = "";
	public Image scaledImage;

	ActorSprite(String name, int offsetX, int offsetY, int index) {
		image = GameResources.loadImage("/p/" + name);
		// The mirrored copy faces the other way, so that direction needs no separate art.
		scaledImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.index = index;
		this.name = name;
	}

	public void draw(Graphics g, int x, int y, GameActor actor) {
		// 绘制攻击力增加提示
		if (actor.attackUp && actor.action != GameActor.STATE_FALL) {
			// 计时较小时，每隔一帧闪烁显示文字提示
			if (actor.powerUpTimer <= 6) {
				if (GameActor.canvas.frameCount % 2 == 0) {
					g.setColor(0xffff00);
					g
							.drawString("攻击力增加", x - offsetX - 17, y
									- offsetY - 20, Graphics.TOP
									| Graphics.LEFT);
				}
			}
			// 之后在头顶显示攻击力增强的图标
			else if (actor.powerUpTimer > 6) {
				// Above 6 the text gives way to the 18x18 top-left region of jImage, drawn 10
				// pixels above the sprite's top edge.
				GameResources.drawImageClipped(0, 0, 18, 18, x - offsetX, y
						- offsetY - 10, g, GameActor.canvas.jImage);
			}
		}

		if (actor.action != GameActor.STATE_FALL && actor.kind != 1) {
			int lifeLength = 30;
			int lifeHeight = 3;
			int lifeX = x - offsetX;
			int lifeY = y - offsetY - lifeHeight
					/ 2 - 5;
			// 画血槽的黑色底色
			g.setColor(0x000000);
			g.fillRect(lifeX, lifeY, lifeLength, lifeHeight);
			// maxHealth must be nonzero. For example, health 50 of 100 gives 50 percent, which is
			// yellow, and a bar 50*30/100 = 15 pixels wide.
			int lifePercent = actor.health * 100 / actor.maxHealth;
			// 根据血槽目前的多少来决定使用什么颜色
			if (lifePercent >= 70) {
				g.setColor(0x00ff00);
			} else if (lifePercent >= 30) {
				g.setColor(0xffff00);
			} else if (lifePercent >= 0) {
				g.setColor(0xff0000);
			}
			// 绘制血槽
			g.fillRect(lifeX, lifeY, 1, lifeHeight);
			// The one-pixel column drawn just before keeps a coloured mark when this width rounds
			// down to 0, as with health 2 of 100: 2*30/100 = 0.
			g.fillRect(lifeX, lifeY, actor.health * lifeLength / actor.maxHealth,
					lifeHeight);
			if (actor.strong) {
				GameResources.drawImageClipped(0, 0, 8, 8, lifeX - 9, lifeY
						- lifeHeight, g, GameActor.canvas.xImage);
			}
		}

		// 绘制角色
		if (actor.facing == 0) {
			g.drawImage(image, x - offsetX, y - offsetY, 0);
		} else {
			// offsetX is measured from the left of the unmirrored art, so after mirroring it lies
			// width - offsetX from the left. With width 40 and offsetX 10 the image starts at x -
			// 30.
			g.drawImage(scaledImage, x
					- (image.getWidth() - offsetX), y - offsetY, 0);
		}
	}
}
