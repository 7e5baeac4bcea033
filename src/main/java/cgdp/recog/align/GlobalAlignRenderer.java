package cgdp.recog.align;

import cgdp.recog.color.ColorFacade;
import cgdp.recog.data.Chromosome;
import cgdp.recog.organism.Organism;
import cgdp.recog.organism.OrganismViewModel;
import cgdp.recog.process.ThreadCancelListener;
import cgdp.recog.util.ApplicationLogger;
import cgdp.recog.util.Range;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Renders the {@link GlobalAlign}.
 */
class GlobalAlignRenderer implements Cloneable
{
	/** log */
	private static final ApplicationLogger logger =
		new ApplicationLogger(GlobalAlignRenderer.class);
	
	/** view model */
	private GlobalAlignViewModel globalAlignViewModel;
	/** context */
	private GlobalAlignContext globalAlignContext;
	/** gradient color */
	private GradientColor gradientColor;
	/** genome line location manager */
	private GlobalAlignPositionManager globalAlignPositionManager;
	/** render for scale */
	private GlobalAlignScaleRenderer scaleRenderer;

	/**
	 * Instantiates a new global align renderer.
	 * 
	 * @param globalAlignViewModel the view model
	 */
	GlobalAlignRenderer(GlobalAlignViewModel globalAlignViewModel)
	{
		this.globalAlignViewModel = globalAlignViewModel;
		
		this.gradientColor = new GradientColor();
		
		this.globalAlignPositionManager =
			this.globalAlignViewModel.getGlobalAlignPositionManager();
		// The context comes from the position manager, so the renderer, the position manager and
		// the scale renderer share one context object.
		this.globalAlignContext = this.globalAlignPositionManager.getGlobalAlignContext();
		this.scaleRenderer =
			new GlobalAlignScaleRenderer(
				this.globalAlignViewModel,
				this.globalAlignContext,
				this.globalAlignPositionManager);
	}
	
	/**
	 * Before draw.
	 * 
	 * @param g2d the graphics impl to render
	 */
	void beforeDraw(Graphics2D g2d)
	{
		// A scaleRate of 1 leaves the on-screen scale unchanged.
		this.beforeDraw(g2d, 1);
	}
	
	/**
	 * Before draw.
	 * 
	 * @param g2d the graphics impl to render
	 * @param scaleRate scale rate
	 */
	void beforeDraw(Graphics2D g2d, double scaleRate)
	{
		// オーガナイズ名の表示の最大長を計算する
		double organismNameWidth = this.calcOrganismNameSize(g2d); 
		// Order matters here: name width, then x scale, then the Y list from the current font
		// metrics, and last the height, which reads the final entry of that Y list.
		this.globalAlignContext.setOrganismNameWidth(organismNameWidth);
		
		// Pixels per base are the draw width over the scale length, times the zoom and scaleRate.
		// For example 1000 px over 5,000,000 bases at zoom 2 and rate 1 gives 0.0004 px per base.
		double scaleX = this.getGenomeScaleX() * this.globalAlignViewModel.getZoomScale() * scaleRate;
		this.globalAlignContext.setScaleX(scaleX);
		
		this.globalAlignContext.setGenomeLineStartYList(
			this.globalAlignPositionManager.calcGenomeLineStartY(
				g2d.getFontMetrics()));

		this.globalAlignContext.setDrawHeight(this.calcHeight());
	}

	/**
	 * Calculates the organism name size.
	 * 
	 * @param g2d the graphics impl to render
	 * 
	 * @return the organism name size
	 */
	private double calcOrganismNameSize(Graphics2D g2d) 
	{
		// フォントを合わせる
		Font oldFont = g2d.getFont();
		g2d.setFont(this.globalAlignContext.createFont());

		// フォントのサイズからマージンの決定
		double maxSize = this.getOrganismViewModel().calcOrganismNameWidth(g2d); 
		// The font is restored before the location text is measured, so that text is measured in
		// the caller's font, which is the font drawOrganismName uses for it.
		g2d.setFont(oldFont);
		
		// 位置表示文字列の幅を最低限確保する
		maxSize = Math.max(maxSize,
			g2d.getFontMetrics().stringWidth(
				"(0000000-0000000 +)"));
		// Returns the wider of the two, so the name column also fits the location string drawn
		// under each name in zoomed-out view.
		return maxSize;
	}

	/**
	 * Draw.
	 * 
	 * @param g2d the graphics impl to render
	 * @param cancelListener the cancel listener
	 */
	void draw(Graphics2D g2d, ThreadCancelListener cancelListener)
	{
		// グラデーションカラー処理の初期化
		this.gradientColor.initColor(
			this.globalAlignViewModel.getTargetShowGlobalAlignGroupCount());
		
		// アンチエイリアスを高にする
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		// font設定
		Font oldFont = g2d.getFont();
		g2d.setFont(oldFont.deriveFont(this.globalAlignContext.getLabelFontSize()));
		
		// 描写位置を補正する
		double xOffset = this.globalAlignPositionManager.getOffsetX();
		// Everything up to the reverse translate is drawn in content coordinates shifted left by
		// the scroll offset.
		g2d.translate(-xOffset, 0);

		// ゲノムを描写する
		// Drawing order sets the stacking: genome lines first, ortholog groups over them, locus
		// tags on top.
		if (this.globalAlignViewModel.isAdjustMode())
		{
			this.drawGenomeLineForAdjustMode(g2d);
		}
		else
		{
			this.drawGenomeLineForSimpleMode(g2d);
		}
		
		// オルソロジーラインの描写
		this.drawOrthologLines(g2d, cancelListener);
		
		// Locus tagの描写
		this.drawLabel(g2d);
		
		g2d.translate(xOffset, 0);
		g2d.setFont(oldFont);
		// アンチエイリアスをデフォルトに戻す
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_DEFAULT);	
	}

	/**
	 * Draws select ortholog lines.
	 * 
	 * @param g2d the graphics impl to render
	 */
	void drawSelectedOrthologLines(Graphics2D g2d)
	{
		// アンチエイリアスを高にする
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		// 描写位置を補正する
		double xOffset = this.globalAlignPositionManager.getOffsetX() - this.globalAlignContext.getAlignStartX();
		// This shift also subtracts alignStartX, unlike draw(), so selected lines use the
		// alignment start as their origin.
		g2d.translate(-xOffset, 0);
		
		// A fresh cache per call means selected lines are not suppressed by what the main pass
		// drew.
		Map drawedShapeCache = new HashMap();
		List organismList = this.getOrganismViewModel().getViewOrganismList();
		List genomeLineStartYList = this.globalAlignContext.getGenomeLineStartYList(); 
		Iterator it = globalAlignViewModel.getSelectedGlobalAlignGroupSet().iterator();
		while (it.hasNext())
		{
			GlobalAlignGroup alignGroup = (GlobalAlignGroup) it.next();
			this.drawSelectOrthologLine(
				g2d,
				alignGroup,
				organismList,
				genomeLineStartYList,
				drawedShapeCache);
		}
		
		// 描写位置を補正する
		g2d.translate(xOffset, 0);
		// アンチエイリアスをデフォルトに戻す
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_DEFAULT);
	}

	/**
	 * Draws frame.
	 * 
	 * @param g2d the graphics impl to render
	 */
	void drawFrame(Graphics2D g2d)
	{
		// アンチエイリアスを高にする
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		
		// スケールを描写
		this.drawScale(g2d);
		
		// 生物種名の描写
		this.drawOrganismName(g2d);
		
		// アンチエイリアスをデフォルトに戻す
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_DEFAULT);
	}

	/**
	 * Draws scale.
	 * 
	 * @param g2d the graphics impl to render
	 */
	private void drawScale(Graphics2D g2d)
	{
		this.scaleRenderer.draw(g2d);
	}

	/**
	 * Draws genome line for simple mode.
	 * 
	 * @param g2d the graphics impl to render
	 */
	private void drawGenomeLineForSimpleMode(Graphics2D g2d)
	{
		List organismList = this.getOrganismViewModel().getViewOrganismList(); 
		
		double drawLimitRight = globalAlignPositionManager.getDrawLimitRight();
		double drawLimitLeft = globalAlignPositionManager.getDrawLimitLeft();
		
		// 各オルソ項目のY座標の調整
		List genomeLineStartYList = this.globalAlignContext.getGenomeLineStartYList(); 
		for (int i = 0; i < organismList.size(); i++)
		{
			double y = ((Double) genomeLineStartYList.get(i)).doubleValue();
			Organism organism = (Organism) organismList.get(i);
			
			double organismGenomeWidth =
				this.getGlobalAlign().getAllChromosomeLengthByOrganism(
					organism.getOrganismCode());

			double genomeLineWidth =
				this.globalAlignContext.calcGenomeLineWidth(organismGenomeWidth);
			double genomeLineStartX =
				this.globalAlignPositionManager.getGenomeLineStartX(organism.getOrganismCode());
			double genomeLineEndX = genomeLineStartX + genomeLineWidth;
			
			// 生物種の中にあるクロモソームの一覧
			List chromosomeList =
				this.getGlobalAlign().getChromosomeList(organism.getOrganismCode());
			// 先頭のクロモソームを取得
			Chromosome mainChromosome = (Chromosome) chromosomeList.get(0);
			
			// 円状DNAの場合、描写開始位置を補正
			double start = 0;
			// For a circular first chromosome the line starts half of the other chromosomes' total
			// length in. For example 5,000,000 bases in all with a 4,000,000-base first chromosome
			// starts it 500,000 bases (in pixels) after the line start. The chromosome list must
			// be non-empty.
			if (mainChromosome.isCircular())
			{
				start = (organismGenomeWidth - mainChromosome.getLength()) / 2.0;
			}
			double startAdjust = this.globalAlignContext.calcGenomeLineWidth(start);  
			double offset = genomeLineStartX + startAdjust;
			
			// Chromosomes are laid end to end from offset. A chromosome running past
			// genomeLineEndX is drawn up to the end and the rest wraps onto the line start.
			for (int j = 0; j < chromosomeList.size(); j++)
			{
				Chromosome chromosome = (Chromosome) chromosomeList.get(j);
				// クロモソームの終点
				double mx = offset + this.globalAlignContext.calcGenomeLineWidth(chromosome.getLength());
				
				// 画面の表示範囲外ならば描写しない
				if (offset < drawLimitLeft && mx < drawLimitLeft)
				{
					// オフセット計算のみ行う
					if (!(offset <= genomeLineEndX && mx > genomeLineEndX))
					{
						// Fully left of the view, nothing is drawn, but offset still advances,
						// including in the wrapped case, so later chromosomes keep their
						// positions.
						offset = mx + 1;
					}
					else
					{
						// Wrapped case: with a line from 100 to 600 and a chromosome from 550 to
						// 650, the next offset is 650 - 600 + 100 + 1 = 151.
						offset = mx - genomeLineEndX + genomeLineStartX + 1;
					}
					continue;
				}
				
				// クロモソームごとにゲノムラインの色を変える
				g2d.setColor(this.getGenomeLineColor(j, chromosomeList.size()));
				
				// クロモソーム領域がゲノムラインの終点をまたぐ場合は、
				// 		はみ出した分を始点側に折り返して描写する
				if (offset <= genomeLineEndX && mx > genomeLineEndX)
				{
					// 始点補正
					double startX = (int) GlobalAlignPositionManager.adjustPointForIncludeDrawArea(
							offset, drawLimitLeft, drawLimitRight);
					// 終点の補正
					double endX = genomeLineEndX;
					
					// 描写
					if (!(offset < drawLimitLeft && endX < drawLimitLeft) &&
						!(offset > drawLimitRight && endX > drawLimitRight))
					{
						// ゲノムライン
						g2d.drawLine((int) startX +2, (int) y, (int) endX +2, (int) y);
					}

					// 折り返した部分の始点はオーガナイズのゲノム始点
					double wrapStartX = genomeLineStartX;
					// 折り返した部分の終点
					double wrapEndX = mx - genomeLineEndX + genomeLineStartX;
					
					// 描写
					if (!(wrapStartX < drawLimitLeft && wrapEndX < drawLimitLeft) &&
						!(wrapStartX > drawLimitRight && wrapEndX > drawLimitRight))
					{
						// ゲノムライン
						g2d.drawLine((int) wrapStartX, (int) y, (int) wrapEndX -2, (int) y);
					}

					// 端点の目印は描写位置が画面内の場合のみ描く
					if ((offset == startX) &&
						((startX >= drawLimitLeft) && (startX <= drawLimitRight)))
					{
						// End ticks are 4 px tall and sit 2 px inside the segment ends. Each
						// segment is inset 2 px at both ends, which leaves a 4 px gap between
						// neighbouring chromosomes.
						g2d.drawLine((int) startX + 2, (int) y + 2, (int) startX+ 2, (int) y - 2);
					}
					if ((wrapEndX >= drawLimitLeft) && 
						(wrapEndX <= drawLimitRight))
					{
						g2d.drawLine((int) wrapEndX - 2, (int) y + 2, (int) wrapEndX - 2, (int) y - 2);
					}
					
					// 次のオフセット情報を設定
					offset = wrapEndX;
				}
				else
				{
					// 画面内に補正
					double start2, end2;
					start2 = GlobalAlignPositionManager.adjustPointForIncludeDrawArea(
							offset, drawLimitLeft, drawLimitRight);
					end2 = GlobalAlignPositionManager.adjustPointForIncludeDrawArea(mx, drawLimitLeft, drawLimitRight);
					// Both ends are clamped into the view before drawing.
					g2d.drawLine((int) start2 + 2, (int) y, (int) end2 - 2, (int) y);

					// An end equal to its clamped value lies inside the view, so ticks mark real
					// chromosome ends and never the view edge.
					if (offset == start2)
					{
						g2d.drawLine((int) start2 + 2, (int) y + 2, (int) start2 + 2, (int) y - 2);
					}
					if (mx == end2)
					{
						g2d.drawLine((int) end2 - 2, (int) y + 2, (int) end2 - 2, (int) y - 2);
					}
					
					offset = mx;
				}
			}
		}
	}

	/**
	 * 各生物種のゲノムラインの描写
	 * 		GenomeLineStartXですでに範囲の調整をしているので、
	 * 		ここでは描写範囲とスケールのみを考慮すればよい
	 * 
	 * @param g2d the graphics impl to render
	 */
	private void drawGenomeLineForAdjustMode(Graphics2D g2d)
	{
		List organismList = this.getOrganismViewModel().getViewOrganismList(); 
		
		double drawLimitRight = globalAlignPositionManager.getDrawLimitRight();
		double drawLimitLeft = globalAlignPositionManager.getDrawLimitLeft();
		
		// 各オルソ項目のY座標の調整
		List genomeLineStartYList = this.globalAlignContext.getGenomeLineStartYList(); 
		
		// ゲノムラインは黒で描写する
		g2d.setColor(Color.black);
		
		double organismGenomeWidth;
		double start;
		for (int i = 0; i < organismList.size(); i++)
		{
			Organism organism = (Organism) organismList.get(i);
			
			// メインのクロモソームを取得
			Chromosome mainChromosome = this.getGlobalAlign().getMainChromosome(organism.getOrganismCode());

			// mainChromosomeのサイズを計算
			double mainChrWidth = this.globalAlignContext.calcGenomeLineWidth(mainChromosome.getLength());
			
			// 生物種の全ゲノムサイズを計算
			organismGenomeWidth =
				this.getGlobalAlign().getAllChromosomeLengthByOrganism(
					organism.getOrganismCode());

			// 円状DNAの場合、描写開始位置を補正
			start = 0;
			if (mainChromosome.isCircular())
			{
				start = (organismGenomeWidth - mainChromosome.getLength()) / 2.0;
			}
			
			// 生物種のライン始点の座標
			double genomeLineStartX = this.globalAlignPositionManager.getGenomeLineStartX(organism.getOrganismCode());
			// 円状DNAの補正を加えたメインクロモソームの始点と終点
			double start1 = genomeLineStartX + this.globalAlignContext.calcGenomeLineWidth(start);  
			double end1 = start1 + mainChrWidth;
			// 作業用
			double target_start = drawLimitLeft;
			// The defaults are the view edges, used when an end of the main chromosome lies
			// outside the view. No tick is drawn at such an edge.
			double target_end = drawLimitRight;
			// クリッピングのため勘案してstartなどを修正
			if(mainChromosome.isCircular()){
				// 全体が画面内に収まる場合のみ端点を使う
				if( ( start1 >= drawLimitLeft ) && ( end1 <= drawLimitRight ) 
						){
					// A circular chromosome gets end ticks only when it fits wholly in the view.
					// Otherwise its line runs from edge to edge.
					target_start = start1 + 2.0;
					target_end = end1 - 2.0;
				}
			}else{
				// 始まりと終わりをそれぞれ独立に考える
				if( start1 >= drawLimitLeft ) target_start = start1 + 2.0;
				if( end1 <= drawLimitRight ) target_end = end1 - 2.0;
				
			}
			// ゲノムラインの描写
			double y = ((Double) genomeLineStartYList.get(i)).doubleValue();
			
			g2d.drawLine((int) target_start ,
				(int) y,
				(int) target_end , (int) y);

			// A tick is drawn only where the target was set from the chromosome end.
			if (target_start == start1 + 2.0)
			{
				g2d.drawLine((int) target_start ,
					(int) y + 2,
					(int) target_start , (int) y - 2);
			}
			if (target_end == end1 - 2.0)
			{
				g2d.drawLine((int) target_end ,
					(int) y + 2,
					(int) target_end , (int) y - 2);
			}
		}
	}

	/**
	 * ゲノムラインの描写色を取得
	 * @param pos クロモソームの位置
	 * @param chromosomeCount クロモソームの数
	 * 
	 * @return the genome line color
	 */
	private Color getGenomeLineColor(int pos, int chromosomeCount)
	{
		// 偶数の場合
		if (chromosomeCount % 2 == 0)
		{
			// Neighbouring chromosomes always differ in colour: the colours repeat every 2 for
			// even counts, every 3 for odd multiples of 3, and every 5 otherwise. A single
			// chromosome is black.
			return ((pos % 2 == 0)? Color.black : Color.red);
		}
		else if (chromosomeCount % 3 == 0)
		{
			if (pos % 3 == 0)
			{
				return Color.black;
			}
			else if (pos % 3 == 1)
			{
				return Color.red;
			}
			else
			{
				return Color.blue;
			}
		}
		else
		{
			if (pos % 5 == 0)
			{
				return Color.black;
			}
			else if (pos % 5 == 1)
			{
				return Color.red;
			}
			else if (pos % 5 == 2)
			{
				return Color.blue;
			}
			else if (pos % 5 == 3)
			{
				return Color.green;
			}
			else
			{
				return Color.magenta;
			}
		}
	}

	/**
	 * Draws organism name.
	 * 
	 * @param g2d the graphics impl to render
	 */
	void drawOrganismName(Graphics2D g2d)
	{
		// フォント調整
		Font savedFont = g2d.getFont();
		
		List organismList = this.getOrganismViewModel().getViewOrganismList();
		// 各オルソ項目のY座標の調整
		List genomeLineStartYList = this.globalAlignContext.getGenomeLineStartYList(); 
		// オーガニズム名の描写開始X座標
		double titleX = this.globalAlignContext.getMarginLeft();
		
		for (int i = 0; i < organismList.size(); i++)
		{
			double y = ((Double) genomeLineStartYList.get(i)).doubleValue();
			Organism organism = (Organism) organismList.get(i);
			
			// 生物種の描写
			String name = this.getOrganismViewModel().getDisplayOrganismName(organism);
			// The name font is set per organism and the saved font restored straight after, so the
			// location string uses the saved font and the name's colour, which is red for the
			// reference organism.
			g2d.setFont(this.globalAlignContext.createFont());
			g2d.setColor(this.getOrganismNameFontColor(organism));
			g2d.drawString(name, (float) titleX, (float) y);
			// 戻す
			g2d.setFont(savedFont);
			
			// 表示範囲の描写
			if (this.globalAlignViewModel.isSetZoomoutScale())
			{
				// The location is drawn one font size below the name baseline, and only in
				// zoomed-out view.
				g2d.drawString(
					this.getLocationString(organism), (float) titleX, (float) (y + this.globalAlignContext.getFontSize()));
			}
		}
	}

	/**
	 * Gets the organism name fontcolor.
	 * 
	 * @param organism the organism
	 * 
	 * @return the organism name color
	 */
	private Color getOrganismNameFontColor(Organism organism)
	{
		Color color = Color.black;
		
		// リファレンスの生物種は赤で表示する
		if (this.globalAlignViewModel.isReferenceOrganism(organism.getOrganismCode()))
		{
			color = Color.red;
		}
		
		return color;
	}

	/**
	 * Gets the location string.
	 * 
	 * @param organism the organism
	 * 
	 * @return the location string
	 */
	private String getLocationString(Organism organism)
	{
		Range range = this.globalAlignPositionManager.getViewRange(organism.getOrganismCode());
		Chromosome mainChromosome = this.getGlobalAlign().getMainChromosome(organism.getOrganismCode());
		
		return "("
			+ range.getX1()
			+ "-"
			+ range.getX2()
			+ " "
			+ this.getGenomeStrandString(mainChromosome.getId())
			+ ")";
	}

	/**
	 * Gets the genome strand string.
	 * 
	 * @param chromosomeID the id of the chromosome
	 * 
	 * @return the genome strand string (-/+)
	 */
	private String getGenomeStrandString(int chromosomeID)
	{
		return (this.globalAlignViewModel.isReverseGenome(chromosomeID))? "-" : "+";
	}

	/**
	 * Draws ortholog lines.
	 * 
	 * @param g2d the graphics impl to render
	 * @param cancelListener the cancel listener
	 */
	private void drawOrthologLines(Graphics2D g2d, ThreadCancelListener cancelListener)
	{
		List organismList = this.getOrganismViewModel().getViewOrganismList();
		List genomeLineStartYList = this.globalAlignContext.getGenomeLineStartYList(); 
	
		// 描写済み図形のキャッシュ
		Map drawedShapeCache = new HashMap();
		// The loop walks a copy of the view list, so it is not disturbed if that list changes
		// while drawing.
		List globalAlignGroupList =
			new ArrayList(globalAlignViewModel.getViewGlobalAlignGroupList());
		Iterator it = globalAlignGroupList.iterator();
		// Cancellation is checked once per group, so a cancelled pass leaves the groups drawn so
		// far on the canvas.
		while (it.hasNext()
				&& !cancelListener.isCancel()
			)
		{
			GlobalAlignGroup alignGroup = (GlobalAlignGroup) it.next();
			
			// グローバルライン色の設定
			Color groupColor = null;
			// The gradient advances only for shown core groups, so they take consecutive gradient
			// steps. Other groups pass a null group colour and are coloured from the non-core
			// colour or RNA blue.
			if (alignGroup.isCore() && globalAlignViewModel.isShowGene(alignGroup))
			{
				groupColor = this.gradientColor.getGradientColor();
			}

			// グローバルのラインを描写する
			this.drawOrthologLine(
				g2d,
				alignGroup,
				organismList,
				genomeLineStartYList,
				groupColor,
				this.globalAlignContext.getNonCoreColor(),
				1,
				drawedShapeCache);
		}
	}

	/**
	 * Draws ortholog line.
	 * 
	 * @param g2d the graphics impl to render
	 * @param alignGroup the align group
	 * @param organismList the organism list
	 * @param genomeLineStartYList the genome line start y list
	 * @param groupColor the group color
	 * @param nonCoreColor the non core color
	 * @param stroke the stroke
	 * @param drawedShapeCache the drawed shape cache
	 */
	private void drawOrthologLine(
		Graphics2D g2d,
		GlobalAlignGroup alignGroup,
		List organismList,
		List genomeLineStartYList,
		Color groupColor,
		Color nonCoreColor,
		int stroke,
		Map drawedShapeCache)
	{
		List prevPointBeforeMiddle = new ArrayList();
		for (int i = 0; i < organismList.size(); i++)
		{
			double y = ((Double) genomeLineStartYList.get(i)).doubleValue();
			Organism organism = (Organism) organismList.get(i);
			if (alignGroup.containsOrganism(organism.getOrganismCode()) && globalAlignViewModel.isShowGene(alignGroup))
			{ 
				List geneList = alignGroup.getAlignElementList(organism.getOrganismCode());
				boolean drawLine = this.globalAlignViewModel.isShowOrthologLine(alignGroup);

				// アラインメントグループの領域を描写
				List middlePointList = this.drawOrthologGroupLine(
					g2d,
					alignGroup,
					geneList,
					y,
					prevPointBeforeMiddle,
					groupColor,
					nonCoreColor,
					stroke,
					drawedShapeCache,
					drawLine,
					false);
				// When this group's lines are hidden the midpoints are discarded, so the next
				// organism draws no lines back to this one. Organisms lacking the group leave the
				// points untouched, so lines jump over them to the next organism that has it.
				if (drawLine)
				{
					prevPointBeforeMiddle = middlePointList;
				}
				else
				{
					prevPointBeforeMiddle = new ArrayList();
				}
			}
		}
	}

	/**
	 * Draws selected ortholog line.
	 * 
	 * @param g2d the graphics impl to render
	 * @param alignGroup the align group
	 * @param organismList the organism list
	 * @param genomeLineStartYList the genome line start y list
	 * @param drawedShapeCache the drawed shape cache
	 */
	private void drawSelectOrthologLine(
		Graphics2D g2d,
		GlobalAlignGroup alignGroup,
		List organismList,
		List genomeLineStartYList,
		Map drawedShapeCache)
	{
		List prevPointBeforeMiddle = new ArrayList();
		for (int i = 0; i < organismList.size(); i++)
		{
			double y = ((Double) genomeLineStartYList.get(i)).doubleValue();
			Organism organism = (Organism) organismList.get(i);
			if (alignGroup.containsOrganism(organism.getOrganismCode()))
			{ 
				prevPointBeforeMiddle = this.drawOrthologGroupLine(
					g2d,
					alignGroup,
					alignGroup.getAlignElementList(organism.getOrganismCode()),
					y,
					prevPointBeforeMiddle,
					null,
					null,
					3,
					drawedShapeCache,
					true,
					true);
				// Each containing organism's midpoints replace the previous set. This pass ignores
				// isShowGene and always draws lines, highlighted with stroke 3.
			}
		}
	}

	/**
	 * Draws ortholog group line.
	 * 
	 * @param g2d the graphics impl to render
	 * @param alignGroup the align group
	 * @param geneList the gene list
	 * @param y the location of Y
	 * @param prevPointBeforeMiddle the prev point before middle
	 * @param groupColor the group color
	 * @param nonCoreColor the non core color
	 * @param stroke the stroke
	 * @param drawedShapeCache the drawed shape cache
	 * @param isDrawLine whether to draw the connection lines
	 * @param isHighLight whether to draw highlighted
	 * 
	 * @return the middle points of the drawn genes
	 */
	private List drawOrthologGroupLine(
		Graphics2D g2d,
		GlobalAlignGroup alignGroup,
		List geneList,
		double y,
		List prevPointBeforeMiddle,
		Color groupColor,
		Color nonCoreColor,
		int stroke,
		Map drawedShapeCache,
		boolean isDrawLine,
		boolean isHighLight)
	{
		List newPrevPointBeforeMiddle = new ArrayList();
		
		double drawLimitRight = globalAlignPositionManager.getDrawLimitRight();
		double drawLimitLeft = globalAlignPositionManager.getDrawLimitLeft();
		
		Iterator it = geneList.iterator();
		while (it.hasNext())
		{
			GlobalAlignElement element = (GlobalAlignElement) it.next();
			Organism organism = element.getOrganism();
			
			// adjust modeの時はmainのみのとき以外スルー
			if(this.globalAlignViewModel.isAdjustMode()){
				// In adjust mode only main-chromosome elements are drawn. Skipped elements add no
				// midpoints, so no connection lines reach them.
				if(!this.getGlobalAlign().isMainChromosome(organism.getOrganismCode(), element.getChromID())){
					continue;
				}
			}

			// genome line start x
			double adjustBaseX =
				this.globalAlignPositionManager.getGenomeLineStartX(organism.getOrganismCode());
			double x = element.getViewPosition();
			
			// The gene box is centred on the view position. Position 1000 with length 200 spans
			// bases 900 to 1100 before calcX and the organism's line start are applied.
			int geneStartX = (int) (adjustBaseX +
				this.globalAlignContext.calcX(x - (element.getLength() / 2.0)));
			int geneEndX = (int) (adjustBaseX +
				this.globalAlignContext.calcX(x + (element.getLength() / 2.0)));
			
			int geneStartY = this.globalAlignPositionManager.getGeneStartY(element, y);
			int geneEndY = (int) (y + (this.globalAlignContext.getGeneHeight() / 2.0));
			
			if (isDrawLine)
			{
				// 中点の計算
				// ConnectionLineの2点目
				int halfGeneHeight = (int) (this.globalAlignContext.getGeneHeight() / 2.0);
				int halfGeneX = (geneStartX + geneEndX) / 2;
				int halfGeneY = (int) (geneStartY + halfGeneHeight);
				// Every gene's midpoint is kept for the next organism, even when it is off screen,
				// so lines to genes outside the view are clipped rather than dropped.
				Point prevHalfPoint = new Point(halfGeneX, halfGeneY);
				
				// This gene is joined to every midpoint from the previous organism that was drawn,
				// so n genes there and m here give n * m lines.
				Iterator it2 = prevPointBeforeMiddle.iterator();
				while (it2.hasNext())
				{
					Point prevPoint = (Point) it2.next();
					
					// 点Aと点Bの線分が描写領域を横切るかどうか調べる
					if (!((halfGeneX <= drawLimitRight && halfGeneX >= drawLimitLeft) ||
						(prevPoint.x <= drawLimitRight && prevPoint.x >= drawLimitLeft)))
					{
						// 両端とも画面外だったら処理を飛ばす
						continue;
					}
					
					// 線分を描く
					// 傾き
					double verticalSpan = Math.abs(halfGeneY - prevPoint.y) - this.globalAlignContext.getGeneHeight();
					// A connection runs from the previous gene's bottom edge to this gene's top
					// edge, so its vertical span is the midpoint distance minus one whole gene
					// height. The slope is that span per pixel of x. For example midpoints 100 px
					// apart vertically, a gene height of 10 and 50 px apart horizontally give 90 /
					// 50 = 1.8.
					double slope = verticalSpan/ Math.abs(halfGeneX - prevPoint.x);
					
					// 点Aが描写領域外かどうか
					double leftX = (int) GlobalAlignPositionManager.adjustPointForIncludeDrawArea(
							prevPoint.x, drawLimitLeft, drawLimitRight);
					double leftY = prevPoint.y;
					// A previous point that was clamped to the view edge means the segment leaves
					// the view. Its y is moved by the clipped x distance times the slope, so the
					// visible piece keeps the same angle.
					if (leftX != prevPoint.x)
					{
						if (halfGeneX < prevPoint.x)
						{
							// 右上から左下へ
							double voffset = Math.abs(prevPoint.x - drawLimitRight) * slope;
							leftY += (int) (voffset);
						}
						else
						{
							// 左上から右下へ
							double voffset = Math.abs(prevPoint.x - drawLimitLeft) * slope;
							leftY += (int) (voffset);
						}
					}

					// 点Bが描写領域外かどうか
					double rightX = (int) GlobalAlignPositionManager.adjustPointForIncludeDrawArea(
							halfGeneX, drawLimitLeft, drawLimitRight);
					double rightY = halfGeneY;
					// This is the same correction for the current gene's end, applied upward
					// toward the previous point.
					if (rightX != halfGeneX)
					{
						if (halfGeneX < prevPoint.x)
						{
							// 右上から左下へ
							double voffset = Math.abs(drawLimitLeft - halfGeneX) * slope;
							rightY -= (int) (voffset);
						}
						else
						{
							// 左上から右下へ
							double voffset = Math.abs(drawLimitRight - halfGeneX) * slope;
							rightY -= (int) (voffset);
						}
					}
					
					// The ends are shifted off the gene midlines. Adding half a height puts the
					// start on the previous gene's bottom edge, and subtracting half puts the end
					// on this gene's top edge.
					int x1 = (int) leftX;
					int y1 = (int) (leftY + halfGeneHeight);
					int x2 = (int) rightX;
					int y2 = (int) (rightY - halfGeneHeight);
					
					// すでに描かれている線分は省略
					// 線分の名前を計算
					String lineName = this.createDrawShapeKey(x1, y1, x2, y2);
					// A segment with the same rounded ends is drawn once per pass when efficient
					// drawing is on. The cache is shared by every group in the pass.
					if (drawedShapeCache.containsKey(lineName) && globalAlignContext.isDrawEfficient())
					{
						continue;
					}
					
					// ConnectionLineの描写
					Stroke backup = g2d.getStroke();
					g2d.setColor(this.getOrthologGroupLineColor(alignGroup, element, groupColor, nonCoreColor, isHighLight));
					g2d.setStroke(new BasicStroke(stroke));
					g2d.drawLine(x1, y1, x2, y2);
					g2d.setStroke(backup);
					
					// 描写済みShapeに登録しておく
					drawedShapeCache.put(lineName, null);
				}
				
				// 次の線を描くための中点保存
				newPrevPointBeforeMiddle.add(prevHalfPoint);
			}

			// 指定された限界値の範囲に含まれるか
			if (geneStartX > drawLimitRight && geneEndX < drawLimitLeft)
			{
				continue;
			}

			Color geneColor = this.getGeneColor(
				alignGroup, element, groupColor, nonCoreColor, isHighLight);
			
			if (this.globalAlignViewModel.isViewAbstract())
			{
				if (GlobalAlignPositionManager.containsRange(geneStartX, drawLimitLeft, drawLimitRight))
				{
					// aboutの場合は、遺伝子領域の表示調整は行わない
					// すでに描写済み領域は高速化のためにスキップ
					String shapeKey =
						this.createDrawShapeKey(geneStartX, geneStartY, geneEndX, geneEndY);
					if (!drawedShapeCache.containsKey(shapeKey) || !globalAlignContext.isDrawEfficient())
					{
						g2d.setColor(geneColor);
						Shape shape = this.getAbstractGeneShape(
							geneStartX, geneStartY, geneEndX, geneEndY, stroke);
						g2d.fill(shape);
						g2d.draw(shape);
					}
				}
			}
			else
			{
				// グローバルの詳細遺伝子表示
				Shape shape = this.getGeneDetailGeneShape(
					element,
					geneStartX,
					geneStartY,
					geneEndX,
					drawLimitLeft,
					drawLimitRight,
					stroke,
					adjustBaseX);
				
				if (shape != null)
				{
					// すでに描写済み領域は高速化のためにスキップ
					String shapeKey =
						this.createDrawShapeKey(geneStartX, geneStartY, geneEndX, geneEndY);
					if (!drawedShapeCache.containsKey(shapeKey) || !globalAlignContext.isDrawEfficient())
					{
						g2d.setColor(geneColor);
						g2d.fill(shape);
						
						g2d.setColor(this.globalAlignContext.getGeneBorderColor());
						g2d.draw(shape);
					}
				}
			}
		}
		
		return newPrevPointBeforeMiddle;
	}

	/**
	 * 遺伝子の描写色を計算
	 * 
	 * @param alignGroup
	 * @param element
	 * @param groupColor
	 * @param nonCoreColor
	 * @param isHighLight
	 * @return the gene color
	 */
	private Color getGeneColor(
		GlobalAlignGroup alignGroup,
		GlobalAlignElement element,
		Color groupColor,
		Color nonCoreColor,
		boolean isHighLight)
	{
		Color geneColor;
		if (isHighLight)
		{
			geneColor = Color.cyan;
		}
		else if (this.globalAlignViewModel.isColorPPM())
		{
			geneColor = ColorFacade.getInstance().getPrimaryColor(
				alignGroup.getCluster(),
				element.getOrganism(),
				element.getLocusTag()); 
		}
		else
		{
			geneColor = nonCoreColor;
			// アラインしているものの色を判別する
			if (alignGroup.isCore())
			{
				// コア遺伝子であれば色分け
				geneColor = groupColor;
			}
			else if (alignGroup.isRna())
			{
				// RNA
				geneColor = Color.blue.darker();
			}
		}

		return geneColor;
	}

	/**
	 * グループのオルソラインの色を計算
	 * 
	 * @param alignGroup
	 * @param element
	 * @param groupColor
	 * @param nonCoreColor
	 * @param isHighLight
	 * @return the ortholog line color
	 */
	private Color getOrthologGroupLineColor(
		GlobalAlignGroup alignGroup,
		GlobalAlignElement element,
		Color groupColor,
		Color nonCoreColor,
		boolean isHighLight)
	{
		Color lineColor;
		if (isHighLight)
		{
			lineColor = Color.cyan;
		}
		else if (this.globalAlignViewModel.isColorPPM())
		{
			// In PPM mode genes take PPM colours while connection lines are light grey.
			lineColor = Color.lightGray;
		}
		else
		{
			lineColor = nonCoreColor;
			// アラインしているものの色を判別する
			if (alignGroup.isCore())
			{
				// コア遺伝子であれば色分け
				lineColor = groupColor;
			}
			else if (alignGroup.isRna())
			{
				// RNA
				lineColor = Color.blue.darker();
			}
		}

		return lineColor;
	}

	/**
	 * Creates the shape key.
	 * 
	 * @param geneStartX the gene start x
	 * @param geneStartY the gene start y
	 * @param geneEndX the gene end x
	 * @param geneEndY the gene end y
	 * 
	 * @return the shape key
	 */
	private String createDrawShapeKey(int geneStartX, int geneStartY, int geneEndX, int geneEndY)
	{
		// Keys are the four rounded coordinates, so shapes that round to the same pixels share a
		// key.
		return geneStartX + ":" + geneStartY + ":" + geneEndX + ":" + geneEndY;
	}

	/**
	 * Draws label.
	 * 
	 * @param g2d the graphics impl to render
	 */
	private void drawLabel(Graphics2D g2d)
	{
		// 設定がOFFの場合は描写をスキップ
		if (!this.globalAlignViewModel.isShowLocusTagForView())
		{
			return;
		}
		// FMの取得
		FontMetrics fm = g2d.getFontMetrics();
		// 色設定
		g2d.setColor(Color.black);
		
		// ラベルの描写
		new GlobalAlignElementLoopExecuter(this.globalAlignPositionManager)
		{
			// ゲノムラインのY座標
			private double genomeLineY;
			// ラベルのレイヤー管理
			private Map labelMaxXMap;
			
			protected void init()
			{
				// The map holds one list of layer x values per label row key. The loop below
				// expects a list for every key it meets.
				this.labelMaxXMap = getGlobalAlignPositionManager().initLabelMaxXMap();
			}
			
			protected void beforeGlobalAlignElement(Organism organism)
			{
				// The genome line y is looked up once per organism, by its index in the organism
				// view model.
				this.genomeLineY =
					((Double) GlobalAlignRenderer.this.getGlobalAlignContext().getGenomeLineStartYList().get(
							GlobalAlignRenderer.this.getOrganismViewModel().indexOfOrganism(organism.getOrganismCode()))).doubleValue();
			}

			protected boolean loopGlobalAlignElement(
				GlobalAlignElement element, int geneStartX, int geneStartY)
			{
				// 現在位置の取得
				String currentLabelRowKey =
					GlobalAlignRenderer.this.globalAlignPositionManager.createLabelRowKey(element);
				
				// 描写済みのラベルX座標の取得
				List drawedLabelX = (List) this.labelMaxXMap.get(currentLabelRowKey);
				// 存在する可能性のあるレイヤーを調査して描写済み
				// 		最大X座標とぶつかっていたら次のレイヤーを調べる。
				//		空いていたらそのレイヤーで描写する
				for (int i = 0; i < drawedLabelX.size(); i++)
				{
					// Each layer keeps its rightmost used x. The label goes into the first layer
					// whose used x lies left of the gene start, and claims its text width plus 2
					// px. If every layer is taken the label is not drawn.
					double x = ((Double) drawedLabelX.get(i)).doubleValue();
					
					// ラベル描写
					if (x < geneStartX)
					{
						// 占有幅
						double exclusionWidth =
							geneStartX + fm.stringWidth(element.getLocusTag()) + 2;
						drawedLabelX.set(i, new Double(exclusionWidth));

						int baseY = (int) GlobalAlignRenderer.this.getLabelStartY(element, this.genomeLineY, i);
						g2d.drawString(
							element.getLocusTag(), geneStartX, baseY);
						break;
					}
				}
				return true;
			}			
		}.execute();
	}

	/**
	 * ラベルの描写座標（Y座標）を取得
	 * 
	 * @param element
	 * @param lineY
	 * @param layer
	 * @return the label start y
	 */
	private double getLabelStartY(GlobalAlignElement element, double lineY, int layer)
	{
		// 遺伝子の高さを取得
		double geneHeight =
			this.globalAlignPositionManager.getGeneHeightFromGenomeLine();
		// Y描写座標の算出
		int y = 0;	
		// Above the line, layer 0 sits just over the gene and each further layer one row higher.
		// Below the line the count starts at 1, since drawString y is the text baseline. With line
		// 200, gene height 10, row 12 and layer 1, above gives 178 and below gives 234.
		if (this.globalAlignViewModel.isViewAbstract())
		{
			// 上側
			y = (int) (lineY - geneHeight - (layer * this.globalAlignContext.getLabelRowHeight()));
		}
		else if (this.globalAlignViewModel.isDirectionPosition(element))
		{
			// 上側
			y = (int) (lineY - geneHeight - (layer * this.globalAlignContext.getLabelRowHeight()));
		}
		else
		{
			// 下側
			y = (int) (lineY + geneHeight +
				((layer + 1) * this.globalAlignContext.getLabelRowHeight()));
		}

		return y;
	}

	/**
	 * Gets the abstract gene shape.
	 * 
	 * @param geneStartX
	 * @param geneStartY
	 * @param geneEndX
	 * @param geneEndY
	 * @param stroke
	 * 
	 * @return the abstract gene shape
	 */
	private Shape getAbstractGeneShape(
		double geneStartX, double geneStartY, double geneEndX, double geneEndY, int stroke)
	{
		// A zero-width gene with stroke 1 becomes a vertical line. Otherwise the width is at least
		// stroke pixels, so a zero-width highlighted gene shows as a 3 px bar.
		if (geneStartX == geneEndX && stroke == 1)
		{
			// 幅がない場合は線で表現
			return new Line2D.Double(
				geneStartX ,
				geneStartY ,
				geneStartX ,
				geneEndY);
		}
		else
		{
			// abstractのときに縦線が消えないようにするためだけのもの
			int geneWidth = (int) Math.max(Math.abs(geneEndX - geneStartX), stroke);
			return new Rectangle2D.Double(
				geneStartX,
				geneStartY,
				geneWidth,
				Math.abs(geneEndY - geneStartY));
		}
	}

	/**
	 * Gets the gene detail gene shape.
	 * 
	 * @param element the element
	 * @param geneStartX the gene start x
	 * @param geneStartY the gene start y
	 * @param geneEndX the gene end x
	 * @param drawLimitLeft the draw limit left
	 * @param drawLimitRight the draw limit right
	 * @param stroke the stroke
	 * @param adjustBaseX the adjust base x
	 * 
	 * @return the gene detail gene shape
	 */
	private Shape getGeneDetailGeneShape(
		GlobalAlignElement element,
		double geneStartX,
	    double geneStartY,
	    double geneEndX,
	    double drawLimitLeft,
	    double drawLimitRight,
	    int stroke,
	    double adjustBaseX)
	{
		// 表示のための開始終了
		int startX = (int) GlobalAlignPositionManager.adjustPointForIncludeDrawArea(
				geneStartX, drawLimitLeft, drawLimitRight);
		int endX = (int) GlobalAlignPositionManager.adjustPointForIncludeDrawArea(
				geneEndX, drawLimitLeft, drawLimitRight);
		// 両方の座標が描写範囲外でかつ同じ場合は描写スキップ
		if ((startX == endX) && (startX == (int) drawLimitLeft || startX == (int) drawLimitRight))
		{
			// Both ends clamped to the same view edge means the gene lies wholly outside the view,
			// and null tells the caller to draw nothing.
			return null;
		}
		
		// 遺伝子のサイズが小さい場合
		if (Math.abs(geneStartX - geneEndX) <= 1)
		{
			// Genes of at most 1 px get a fixed 5 px triangle whose pointed side depends on
			// isDirectionPosition.
			if (element.isShowArrow())
			{
				// yの調整
				double yAdjust = geneStartY;
				if (this.globalAlignViewModel.isDirectionPosition(element))
				{
					// Raising the top by the extra direction height keeps the triangle's bottom at
					// the gene box's bottom.
					double modifyHeight = (this.globalAlignContext.getGeneDirectionHeight() - this.globalAlignContext.getGeneHeight());
					yAdjust -= ((int) modifyHeight);
				}
				
				int arrowHeight = (int) (yAdjust + this.globalAlignContext.getGeneDirectionHeight());
				
				if (this.globalAlignViewModel.isDirectionPosition(element))
				{
					GeneralPath gp = new GeneralPath();  
					gp.moveTo(startX, (float) yAdjust);  
					gp.lineTo(endX + 5, arrowHeight);  
					gp.lineTo(startX,  arrowHeight);  
					gp.closePath();
					return gp;
				}
				else
				{
					GeneralPath gp = new GeneralPath();  
					gp.moveTo(startX -5, (float) yAdjust);  
					gp.lineTo(endX, (float) yAdjust);  
					gp.lineTo(startX, arrowHeight);  
					gp.closePath();
					return gp;
				}
			}
			else
			{
				int arrowHeight = (int) (geneStartY + this.globalAlignContext.getGeneHeight());
				GeneralPath gp = new GeneralPath();  
				gp.moveTo(startX, (float) geneStartY);  
				gp.lineTo(endX - 5, (float) geneStartY);  
				gp.lineTo(endX - 5, (float) arrowHeight);  
				gp.closePath();
				return gp;
			}
		}

		// アラインの幅が矢印を表現できるぐらい大きい場合
		double geneWidth = Math.abs(geneEndX - geneStartX);
		double arrowWidth = this.globalAlignContext.getGeneDirectionWidth(geneWidth);
		
		int arrowHeight = (int) (geneStartY + this.globalAlignContext.getGeneHeight());

		// A zero arrow width, or no arrow flag, falls through to a plain rectangle over the
		// unclamped span.
		if (arrowWidth != 0 && element.isShowArrow())
		{
			if (this.globalAlignViewModel.isDirectionPosition(element))
			{
				// The head sits at the right end. If its base lies right of the clamped end, the
				// head would be cut off, so an abstract box is drawn instead. Exon display is
				// tested before this.
				double arrowHeadX = geneEndX - arrowWidth;
				
				if (element.isExon())
				{
					// エキソン表示
					return this.drawIntronExonGene(
						element,
						geneStartY,
						arrowHeight,
						adjustBaseX);
				}
				else if (arrowHeadX > endX)
				{
					// 矢印がはみ出す場合は抽象表示の形状
					return this.getAbstractGeneShape(
						startX, geneStartY, endX, arrowHeight, stroke);
				}
				else
				{
					double downArrowHeight = arrowHeight - this.globalAlignContext.getGeneDirectionHeight();
					// 矢印付きのポリゴンを作成
					GeneralPath gp = new GeneralPath();  
					// The tip is at the bottom of geneEndX and rises to the head base at the
					// direction height, then the outline runs along the top back to the start.
					gp.moveTo((float) geneEndX, arrowHeight);  
					gp.lineTo((float) arrowHeadX, (float) downArrowHeight);  
					gp.lineTo((float) arrowHeadX, (float) geneStartY);  
					gp.lineTo(startX, (float) geneStartY);
					gp.lineTo(startX, arrowHeight);
					gp.closePath();
					return gp;
				}
			}
			else
			{
				// Mirror case with the head at the left. Here the overflow test comes before exon
				// display.
				double arrowHeadX = geneStartX + arrowWidth;
				
				// 矢印がはみ出す場合は抽象表示の形状
				if (arrowHeadX < startX)
				{
					return this.getAbstractGeneShape(
						startX, geneStartY, endX, arrowHeight, stroke);
				}
				else if (element.isExon())
				{
					// エキソン表示
					return this.drawIntronExonGene(
						element,
						geneStartY,
						arrowHeight,
						adjustBaseX);
				}
				else
				{
					double upArrowHeight = geneStartY + this.globalAlignContext.getGeneDirectionHeight();
					// 矢印付きのポリゴンを作成
					GeneralPath gp = new GeneralPath();  
					gp.moveTo((float) geneStartX, (float) geneStartY);  
					gp.lineTo((float) arrowHeadX, (float) upArrowHeight);  
					gp.lineTo((float) arrowHeadX, arrowHeight);  
					gp.lineTo(endX, arrowHeight);
					gp.lineTo(endX, (float) geneStartY);
					gp.closePath();
					return gp;
				}
			}
		}
		// Unclamped coordinates are used, and the graphics clip trims the rectangle.
		return new Rectangle2D.Double(
			geneStartX,
			geneStartY,
			geneEndX - geneStartX,
			this.globalAlignContext.getGeneHeight());
	}

	/**
	 * イントロンエキソンの表示処理
	 * 
	 * @param element
	 * @param y
	 * @param arrowY
	 * @param adjustBaseX
	 * @return the intron exon gene shape
	 */
	private Shape drawIntronExonGene(
		GlobalAlignElement element,
		double y,
		double arrowY,
		double adjustBaseX)
	{
		float y1, y1AfterArrow, y2, y2AfterArrow;
		List locList;  
		int intronExonMargin = (int) this.globalAlignContext.getIntronMargin();
		
		// Exons are full height and introns are inset by the intron margin on both edges. The
		// other direction swaps the walked edge and reverses the locations.
		if (this.globalAlignViewModel.isDirectionPosition(element))
		{
			y1 = (float) (y + intronExonMargin);
			y1AfterArrow = (float) (arrowY - intronExonMargin);
			y2 = (float) y;
			y2AfterArrow = (float) arrowY;
			
			locList = element.getAdjustReverseLocationList(this.globalAlignViewModel);
		}
		else
		{
			y1 = (float) (arrowY - intronExonMargin);
			y1AfterArrow = (float) (y + intronExonMargin);
			y2 = (float) arrowY;
			y2AfterArrow = (float) y;

			locList = element.getAdjustReverseLocationList(this.globalAlignViewModel);
			Collections.reverse(locList);
		}
		
		GeneralPath shape = new GeneralPath();

		// 遺伝子を構成するポリゴンを作成するために点を作成 座標
		GlobalAlignRange loc = (GlobalAlignRange) locList.get(0);
		// At least one location is required, since get(0) throws on an empty list.
		int startX = this.getIntronExonPosition(element, loc.getX1ByDirection(this.globalAlignViewModel), adjustBaseX);
		int endX = this.getIntronExonPosition(element, loc.getX2ByDirection(this.globalAlignViewModel), adjustBaseX);
		
		// MIN_VALUE marks the first exon, which starts the path with moveTo instead of an intron.
		int lastX1 = Integer.MIN_VALUE;
		// 逆順番にしなければシェープを作成するときセルフクロスするので、
		// 		一回のループで配列に保存し、ループ後に線を引く
		Stack cache = new Stack();
		// Walked-edge points go into the path now. Opposite-edge points are stacked and popped
		// after the loop, so the outline returns in reverse order without crossing itself.
		for (int i = 0; i < locList.size(); i++)
		{
			loc = (GlobalAlignRange) locList.get(i);
			startX = this.getIntronExonPosition(element, loc.getX1ByDirection(this.globalAlignViewModel), adjustBaseX);
			endX = this.getIntronExonPosition(element, loc.getX2ByDirection(this.globalAlignViewModel), adjustBaseX);
			
			if (lastX1 == Integer.MIN_VALUE)
			{
				shape.moveTo(startX, y2);
			}
			else
			{
				// ここはループ中に描く必要があります
				shape.lineTo(lastX1, y1AfterArrow);
				shape.lineTo(startX, y1AfterArrow);
				// イントロン部分
				cache.push(new Point2D.Float(lastX1, y1));
				cache.push(new Point2D.Float(startX, y1));
			}
			
			// エキソン部分の描写(高い方
			shape.lineTo(startX, y2AfterArrow);
			shape.lineTo(endX, y2AfterArrow);
			// 戻り経路の点
			cache.push(new Point2D.Float(startX, y2));
			cache.push(new Point2D.Float(endX, y2));
			
			// 前回のエキソン終点を保持
			lastX1 = endX;
		}
		
		// アロー描写
		double arrowWidth = Math.abs(endX - startX);
		// The arrow size comes only from the last exon's pixel width.
		double arrowMarginWidth = this.globalAlignContext.getGeneDirectionWidth(arrowWidth);
		if (this.globalAlignViewModel.isDirectionPosition(element))
		{
			float x = (float) (endX - arrowMarginWidth);
			shape.lineTo(x, (float) (y2AfterArrow - this.globalAlignContext.getGeneDirectionHeight()));
			// 最後の点をアローに合わせる
			Point2D.Float point = (Point2D.Float) cache.peek();
			// The last stacked point is popped first, so moving it to the arrow x closes the head
			// onto the return edge.
			point.setLocation(x, point.y);
		}
		else
		{
			float x = (float) (endX + arrowMarginWidth);
			shape.lineTo(x, (float) (y2AfterArrow + this.globalAlignContext.getGeneDirectionHeight()));
			// 最後の点をアローに合わせる
			Point2D.Float point = (Point2D.Float) cache.peek();
			point.setLocation(x, point.y);
		}
		
		// ここで線を描く
		int size = cache.size();
		for (int i = 0; i < size; i++)
		{
			Point2D.Float point = (Point2D.Float) cache.pop();
			shape.lineTo(point.x, point.y);
		}
		
		shape.closePath();
		return shape;
	}

	/**
	 * Gets the intron exson position.
	 * 
	 * @param element
	 * @param loc
	 * @param adjustBaseX
	 * @return the x position
	 */
	private int getIntronExonPosition(
		GlobalAlignElement element,
		int loc,
	    double adjustBaseX)
	{
		// loc is an offset from the gene's left end in bases. With view position 1000 and length
		// 200 the left end is 900, so loc 50 maps base 950.
		double intronExonPosition =
			(element.getViewPosition() - (element.getLength() / 2.0)) + loc;
		double x = (adjustBaseX + this.globalAlignContext.calcX(intronExonPosition));
		return (int) x;
	}
	
	/**
	 * Gets the global align.
	 * 
	 * @return the alignment object
	 */
	private GlobalAlign getGlobalAlign()
	{
		return this.globalAlignViewModel.getGlobalAlign();
	}
	
	/**
	 * Gets the organism view model.
	 * 
	 * @return the organism view model
	 */
	private OrganismViewModel getOrganismViewModel()
	{
		return this.globalAlignViewModel.getOrganismViewModel();
	}

	/**
	 * Gets the genome scale x.
	 * 
	 * @return the genome scale x
	 */
	private double getGenomeScaleX()
	{
		return this.globalAlignContext.getAlignDrawWidth()
			/ this.globalAlignPositionManager.getScaleLength();
	}
	
	/**
	 * Gets the global align context.
	 * 
	 * @return the global align context
	 */
	GlobalAlignContext getGlobalAlignContext()
	{
		return this.globalAlignContext;
	}
	
	/**
	 * Gets the draw width.
	 * 
	 * @return the draw width
	 */
	double getDrawWidth()
	{
		return this.globalAlignContext.getDrawWidth();
	}
	
	/**
	 * Gets the draw height.
	 * 
	 * @return the draw height
	 */
	double getDrawHeight()
	{
		return this.globalAlignContext.getDrawHeight();
	}
	
	/**
	 * Gets the alignment start x.
	 * 
	 * @return the align start x
	 */
	double getAlignStartX()
	{
		return this.globalAlignContext.getAlignStartX();
	}
	
	/**
	 * Index of organism.
	 * 
	 * @param y the y coordinate
	 * 
	 * @return the index of the organism
	 */
	int indexOfOrganism(int y)
	{
		return this.globalAlignPositionManager.indexOfOrganism(
			y, this.globalAlignViewModel.isViewAbstract());
	}
	
	/**
	 * Checks if is the specified organism title X.
	 * 
	 * @param point the point
	 * 
	 * @return true, if is organism title X
	 */
	boolean isOrganismTitleX(Point point)
	{
		return this.globalAlignContext.isOrganismTitleX(point);
	}
	
	/**
	 * Calculates the height.
	 * 
	 * @return the height
	 */
	double calcHeight()
	{
		List yList = this.globalAlignContext.getGenomeLineStartYList();
		
		// Height is the last genome line's y plus the direction height, one side's label rows and
		// the bottom margin. For example 400 + 12 + 3 * 12 + 20 = 468. The Y list must be
		// non-empty, because get(size - 1) throws on an empty list.
		return ((Double) yList.get(yList.size() -1)).doubleValue()
			+ this.globalAlignContext.getGeneDirectionHeight()
			+ this.globalAlignContext.getLabelRowHeight() *
				this.globalAlignPositionManager.getGenomeLineOneSideLabelCount()
			+ this.globalAlignContext.getMarginBottom();
	}
	
	/**
	 * Gets the global align element.
	 * 
	 * @param organismCode the organism code
	 * @param pointX the point X location
	 * @param pointY the point Y location
	 * 
	 * @return the global align element
	 */
	GlobalAlignElement getGlobalAlignElement(String organismCode, int pointX, int pointY)
	{
		List selectableAreaList = (List) this.globalAlignViewModel.getSelectableAreaMap().get(organismCode);
		if (selectableAreaList == null)
		{
			// 存在しない生物種コードの場合はnullを返す
			return null;
		}

		int cpointX;
		// The mouse x is in panel space. Adding the scroll offset gives the content x the ranges
		// use.
		cpointX = (int) (pointX + this.globalAlignPositionManager.getOffsetX());
		
		int index = this.getOrganismViewModel().indexOfOrganismCode(organismCode);
		double genomeLineStartY =
			this.globalAlignContext.getGenomeLineStartY(index);
		
		Iterator it = selectableAreaList.iterator();
		while (it.hasNext())
		{
			GlobalAlignRange range = (GlobalAlignRange) it.next();
			if (range.contains(cpointX))
			{
				// 向きに応じてゲノムラインの上側か下側かを判定する
				GlobalAlignElement element = range.getGlobalAlignElement();
				// Direction-positioned genes are hit only above the genome line and the others
				// only below. A point exactly on the line matches neither.
				if (this.globalAlignViewModel.isDirectionPosition(element)
					&& genomeLineStartY > pointY)
				{
					return range.getGlobalAlignElement();
				}
				else if (!this.globalAlignViewModel.isDirectionPosition(element)
					&& genomeLineStartY < pointY)
				{
					return range.getGlobalAlignElement();
				}
			}
			else
			{
				// Scanning stops at the first non-matching range for which less() holds, and later
				// ranges are not examined.
				if (range.less(cpointX))
				{
					// すでにないので処理を終了
					break;
				}
			}
		}
		// 該当するrangeがないのでnullを返す
		return null;
	}

	/**
	 * Move genome line for left.
	 */
	void moveLeft()
	{
		this.globalAlignPositionManager.moveLeft();
	}
	
	/**
	 * Move genome line for right.
	 */
	void moveRight()
	{
		this.globalAlignPositionManager.moveRight();
	}
	
	/**
	 * Move genome line for center.
	 * 
	 * @param groups the selected groups
	 */
	void moveCenter(Set groups)
	{
		if (!(this.globalAlignViewModel.isSetZoomoutScale() || this.globalAlignViewModel.isAdjustMode()))
		{
			// ゲノムモードはセンター移動しない
			return;
		}
		
		this.globalAlignPositionManager.moveCenter(groups);
	}
	
	/**
	 * Scaling for Chromosome length.
	 * 
	 * @param scale
	 */
	void zoom(double scale)
	{
		this.globalAlignPositionManager.zoom(scale);
	}
	
	/**
	 * Change for start location of view a genome line.
	 * 
	 * @param targetGlobalAlignGroup the target global align group
	 * @param targetElement the target element
	 */
	void changeCentralPosition(
		GlobalAlignGroup targetGlobalAlignGroup, GlobalAlignElement targetElement)
	{
		this.globalAlignPositionManager.changeCentralPosition(
			targetGlobalAlignGroup, targetElement);
	}

	/**
	 * Sets the draw width.
	 * 
	 * @param drawWidth the drawing width
	 */
	void setDrawWidth(double drawWidth)
	{
		this.globalAlignContext.setDrawWidth(drawWidth);

		// The detail display depends on the width, so it is refreshed whenever the width changes.
		this.globalAlignViewModel.updateDetailDisplay(
			this.globalAlignPositionManager.getDrawGenomeLength(),
			this.globalAlignContext.getDrawWidth()
			);
	}
	
	/**
	 * Sets the draw size.
	 * 
	 * @param drawWidth the draw width
	 * @param drawHeight the draw height
	 */
	void setDrawSize(double drawWidth, double drawHeight)
	{
		this.globalAlignContext.setDrawWidth(drawWidth);
		this.globalAlignContext.setDrawHeight(drawHeight);
		
		this.globalAlignViewModel.updateDetailDisplay(
			this.globalAlignPositionManager.getDrawGenomeLength(),
			this.globalAlignContext.getDrawWidth()
			);
	}
	
	/**
	 * Update selectable location area.
	 * <p>
	 * available for the mouse selection
	 */
	void updateSelectableAreaMap()
	{
		this.globalAlignViewModel.setSelectableAreaMap(
			this.globalAlignPositionManager.getSelectableAreaMap());
	}
	
	/**
	 * Sets the context data for global align.
	 * 
	 * @param globalAlignContext the context
	 */
	private void setGlobalAlignContext(GlobalAlignContext globalAlignContext)
	{
		this.globalAlignContext = globalAlignContext;
	}
	
	/**
	 * Sets the view model data.
	 * 
	 * @param globalAlignViewModel the view model
	 */
	private void setGlobalAlignViewModel(GlobalAlignViewModel globalAlignViewModel)
	{
		this.globalAlignViewModel = globalAlignViewModel;
	}
	
	/**
	 * Gets the global align position manager.
	 * 
	 * @return the global align position manager
	 */
	private GlobalAlignPositionManager getGlobalAlignPositionManager()
	{
		return this.globalAlignPositionManager;
	}

	/**
	 * Sets the global align position manager.
	 * 
	 * @param genomeLineLocationManager the position manager
	 */
	private void setGlobalAlignPositionManager(
		GlobalAlignPositionManager genomeLineLocationManager)
	{
		this.globalAlignPositionManager = genomeLineLocationManager;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#clone()
	 */
	protected Object clone()
	{
		try
		{
			// The class implements Cloneable, so super.clone() does not throw.
			GlobalAlignRenderer clone = (GlobalAlignRenderer) super.clone();
			
			// The context and view model are cloned, and the cloned position manager and a new scale
			// renderer are pointed at those copies. Layout changes on the clone therefore leave the
			// original's context and model alone.
			GlobalAlignContext newContext = (GlobalAlignContext) this.globalAlignContext.clone();
			GlobalAlignViewModel newViewModel = (GlobalAlignViewModel) this.globalAlignViewModel.clone();
			
			clone.setGlobalAlignContext(newContext);
			clone.setGlobalAlignViewModel(newViewModel);
			
			GlobalAlignPositionManager newLocationManager =
				(GlobalAlignPositionManager) clone.getGlobalAlignPositionManager().clone();
			newLocationManager.setGlobalAlignContext(newContext);
			newLocationManager.setGlobalAlignViewModel(newViewModel);
			
			clone.setGlobalAlignPositionManager(newLocationManager);
			clone.scaleRenderer =
				new GlobalAlignScaleRenderer(newViewModel, newContext, newLocationManager);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// never occurs
			return this;
		}
	}
}
