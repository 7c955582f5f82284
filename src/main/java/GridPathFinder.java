/**
 * Uniform-cost (Dijkstra-style) search over map tiles, kept in a linearly sorted open list. Search
 * starts from the given tile and stops at the cheapest accepted tile. The path array holds as many
 * cells as the map.
 */
public final class GridPathFinder {
	private AreaMap map;
	public Cell[] units = null;

	// Current path direction to iterate along
	private int currentDirection = -1;

	private int startIndex;

	// Map size
	private int[] costs, heuristics, parents;

	public boolean considerSpecials = false;
	public boolean useDiagonals = false;

	public int ignoredUnit = -1;
	/**
	 * One reserved cell index per unit. buildPath writes the destination into slot ignoredUnit, so
	 * that slot must be valid whenever this array is set.
	 */
	public int[] blockedCells = null;

	private int[] openList;
	private int openCount = 0;

	private int[] neighbours, neighbourCosts;

	public int[] path;
	private int pathLength;

	// we have entered a corner this step of the pathfinding
	private boolean lastCornered;

	public GridPathFinder(AreaMap map) {
		super();
		this.map = map;
		int length = map.width * map.height;
		this.costs = new int[length];
		this.heuristics = new int[length];
		this.parents = new int[length];
		this.openList = new int[length];
		this.neighbours = new int[4];
		this.neighbourCosts = new int[4];
		this.path = new int[length];
		this.currentDirection = -1;
	}

	private boolean isWalkable(int x, int y) {

		if (x < 0 || y < 0 || x >= this.map.width || y >= this.map.height) {
			return false;
		}

		int tileFlags = this.map.tileFlags[(y * this.map.width) + x];

		// Bit 0x80000 marks a tile as not walkable. The low four bits mark movement restrictions.
		boolean isWalkable = (tileFlags & 0x80000) == 0;

		// Consider movement restrictions
		if (this.useDiagonals) {
			// With diagonals, a restricted tile still passes if it has the 0x40 corner bit.
			// lastCornered records that for the cost of the next step.
			isWalkable = (isWalkable && (((tileFlags & 0x0F) == 0) || ((tileFlags & 0x40) != 0))); // (Restricted tiles pass only when marked as a corner)
			if ((tileFlags & 0x40) != 0) {
				this.lastCornered = true;
			} else {
				this.lastCornered = false;
			}
		} else {
			isWalkable = (isWalkable && (tileFlags & 0x0F) == 0);
			this.lastCornered = false;
		}

		// Consider cells blocked by other units
		if (isWalkable) {
			int index = (y * this.map.width) + x;
			boolean isCellBlocked = false;
			if (this.blockedCells != null) {
				for (int i = 0; i < this.blockedCells.length; i++) {
					// The unit's own reservation is skipped, so its current cell does not block
					// itself.
					if (i == this.ignoredUnit) {
						continue;
					}
					if (index == this.blockedCells[i]) {
						isCellBlocked = true;
						break;
					}
				}
			}
			isWalkable = !isCellBlocked;
		}
		return isWalkable;
	}

	private boolean isAreaWalkable(int tileX, int tileY, int areaW, int areaH) {
		// The bounds are inclusive, so an area of w by h covers (w + 1) by (h + 1) tiles. Passing
		// 1, 1 checks a 2x2 block.
		for (int jx = tileX; jx <= tileX + areaW; jx++) {
			for (int jy = tileY; jy <= tileY + areaH; jy++) {
				if (!isWalkable(jx, jy)) {
					return false;
				}
			}
		}
		return true;
	}

	private int indexOf(int x, int y) {
		return (y * this.map.width) + x;
	}

	private int collectNeighbours(int cellIndex) {
		boolean isWalkable = false;
		int count = 0;
		// Ask map for neighbours (based on variable pathfinder settings)
		int tileX = cellIndex % this.map.width;
		int tileY = cellIndex / this.map.width;

		// Consider specials if we care
		if (this.considerSpecials) {
			int tileType = this.map.getTileType(tileX, tileY);
			// Tile types 25..28 link to a matching tile elsewhere on the map
			if (tileType >= 25 && tileType <= 28) {
				// Parent cell of this one
				int parentIndex = this.parents[cellIndex];
				// Make sure we came from another tile in this patch before jumping
				int tileX1 = cellIndex % this.map.width;
				int tileY1 = cellIndex / this.map.width;
				int parentX = parentIndex % this.map.width;
				int parentY = parentIndex / this.map.width;
				boolean enclosed = Math.abs(tileX1 - parentX) > 1 || Math.abs(tileY1 - parentY) > 1 ? false : true;
				if (enclosed) {
					this.neighbours[0] = this.map.findSameTile(tileX, tileY);
					this.neighbourCosts[0] = 2;
					return 1;
				}
			}
			// Tile types 9..12 move five tiles in a fixed direction
			else if (tileType >= 9 && tileType <= 12) {
				int destX = tileX;
				int destY = tileY;
				switch (tileType) {
					case 9:
						destX -= 5;
						break;
					case 10:
						destX += 5;
						break;
					case 11:
						destY += 5;
						break;
					case 12:
						destY -= 5;
						break;
				}
				// A shift off the map edge leaves the tile to the normal walk below.
				if (destX >= 0 && destY >= 0 && destX < this.map.width && destY < this.map.height) {
					this.neighbours[0] = ((destY) * this.map.width) + (destX);
					this.neighbourCosts[0] = 4;
					return 1;
				}
			}
		}

		// Otherwise, we're going for a normal walk

		// Check north
		isWalkable = isWalkable(tileX, tileY - 1);
		if (isWalkable) {
			this.neighbours[count] = indexOf(tileX, tileY - 1);
			int tileTerrain = this.map.getTileType(tileX, tileY - 1);
			// Entering terrain 3 northward (toward lower y, which AreaMap.isLineClear blocks)
			// costs 100, which acts as a one-way barrier.
			// lastCornered comes from the isWalkable call just above, so it describes the
			// neighbour tile.
			this.neighbourCosts[count++] = (tileTerrain != 3) ? (this.lastCornered ? 45 : 1) : 100;
		}

		// Check south
		isWalkable = isWalkable(tileX, tileY + 1);
		if (isWalkable) {
			this.neighbours[count] = indexOf(tileX, tileY + 1);
			int tileTerrain = this.map.getTileType(tileX, tileY + 1);
			this.neighbourCosts[count++] = (tileTerrain != 4) ? (this.lastCornered ? 45 : 1) : 100;
		}
		// Check west
		isWalkable = isWalkable(tileX - 1, tileY);
		if (isWalkable) {
			this.neighbours[count] = indexOf(tileX - 1, tileY);
			int tileTerrain = this.map.getTileType(tileX - 1, tileY);
			this.neighbourCosts[count++] = (tileTerrain != 2) ? (this.lastCornered ? 45 : 1) : 100;
		}
		// Check east
		isWalkable = isWalkable(tileX + 1, tileY);
		if (isWalkable) {
			this.neighbours[count] = indexOf(tileX + 1, tileY);
			int tileTerrain = this.map.getTileType(tileX + 1, tileY);
			this.neighbourCosts[count++] = (tileTerrain != 1) ? (this.lastCornered ? 45 : 1) : 100;
		}

		return count;
	}

	/**
	 * Bubble sort by cost plus heuristic, ascending. It costs O(n^2) per push, and the cheapest
	 * cell stays at index 0 for popOpen.
	 */
	private void sortOpen() {
		int k = 0;

		for (int i = 0; i < this.openCount; i++) {
			k = this.openCount - 1;
			while (k > i) {
				if ((this.costs[this.openList[k]] + this.heuristics[this.openList[k]]) < (this.costs[this.openList[k - 1]] + this.heuristics[this.openList[k - 1]])) {
					int tmp = this.openList[k];
					this.openList[k] = this.openList[k - 1];
					this.openList[k - 1] = tmp;
				}
				k--;
			}
		}

	}

	private void pushOpen(int index) {
		this.openList[this.openCount++] = index;
		sortOpen();
	}

	private int popOpen() {
		int i = this.openList[0];

		// Shifts the remaining entries down by one to keep the list in sorted order.
		System.arraycopy(this.openList, 1, this.openList, 0, --this.openCount);
		return i;
	}

	private void reset() {
		this.openCount = 0;

		for (int i = 0; i < this.costs.length; i++) {
			// MAX_VALUE marks a cell as unvisited. Any real cost compares lower, so the first path
			// found to a cell is always accepted.
			this.costs[i] = Integer.MAX_VALUE;
			this.heuristics[i] = 0;
			this.parents[i] = -1;
		}

		this.currentDirection = -1;
	}

	public final boolean findPath(int startX, int startY) {
		// Reset
		boolean currentDiagonals = this.useDiagonals;
		// Diagonals are forced off during this search and restored afterwards. Corner tiles
		// therefore do not count as walkable here.
		this.useDiagonals = false;
		reset();

		// Determine start and end indices (from tile coordinates)
		int startIndex = this.startIndex = indexOf(startX, startY);

		// Init algorithm
		this.costs[startIndex] = 0;
		pushOpen(startIndex);

		// Main search loop
		int currentIndex = -1;
		int bestCost = Integer.MAX_VALUE;
		boolean found = false;

		while (this.openCount > 0) {
			// Retrieve next cell from open list
			int nextIndex = popOpen();

			// Check if we've reached the target
			int currentCost = this.costs[nextIndex];

			int nextX = nextIndex % this.map.width;
			int nextY = nextIndex / this.map.width;
			// The first unblocked tile popped is accepted. Because the list is cost-ordered, it is
			// among the cheapest, and expansion stops for all later pops.
			if (!this.map.isBlocked(nextX, nextY)) {
				if (currentCost < bestCost) {
					currentIndex = nextIndex;
					bestCost = currentCost;
					found = true;
				}
			}

			// Stop here if found
			if (!found) {
				// Get all neighbours
				int neighbourCount = collectNeighbours(nextIndex);
				for (int i = 0; i < neighbourCount; i++) {
					// Get neighbour index
					int neighbourIndex = this.neighbours[i];
					// Get new cost
					int neighbourCost = currentCost + this.neighbourCosts[i];
					// Push to heap we have found a better route
					if (this.costs[neighbourIndex] > neighbourCost) {
						this.costs[neighbourIndex] = neighbourCost;
						// A cell can sit in the open list more than once with stale costs. The
						// list holds map-size entries, which bounds how many duplicates fit.
						pushOpen(neighbourIndex);
						this.parents[neighbourIndex] = nextIndex;
						sortOpen();
					}
				}
			}

		}

		// Restore diagonal setting
		this.useDiagonals = currentDiagonals;
		this.pathLength = 0;

		// Assemble path if possible
		if (found) {
			this.currentDirection = 0;
			buildPath(currentIndex);
			return true;
		}

		return false;
	}

	public final boolean findPathAvoiding(int startTileX, int startTileY, int sizeX, int sizeY) {
		// Reset
		boolean previousDiagonalSetting = this.useDiagonals;
		this.useDiagonals = false;
		reset();

		// Determine start index (from tile coordinates)
		int startIndex = this.startIndex = indexOf(startTileX, startTileY);

		// Init algorithm
		this.costs[startIndex] = 0;
		pushOpen(startIndex);

		// Main search loop
		int currentIndex = -1;
		int bestCost = Integer.MAX_VALUE;
		boolean foundTarget = false;

		while (this.openCount > 0) {
			// Retrieve next cell from open list
			int nextIndex = popOpen();

			// Check if we've reached the target
			int currentCost = this.costs[nextIndex];

			// Check if a 2x2 area is free from this position
			int tileX = nextIndex % this.map.width;
			int tileY = nextIndex / this.map.width;
			boolean isObstructed = false;
			int areaH = 1;
			int areaW = 1;
			// Stops both loops by pushing the counters past their limits on the first blocked
			// tile.
			for (int jx = tileX; jx <= tileX + areaW; jx++) {
				for (int jy = tileY; jy <= tileY + areaH; jy++) {
					if (this.map.isBlocked(jx, jy)) {
						isObstructed = true;
						jx = tileX + areaW + 1;
						jy = tileY + areaH + 1;
					}
				}
			}
			if (!isObstructed) {
				if (currentCost < bestCost) {
					currentIndex = nextIndex;
					bestCost = currentCost;
					foundTarget = true;
				}
			}

			// Stop here if found
			if (!foundTarget) {
				// Get all neighbours
				int neighbourCount = 0;
				int sx = 1;
				int sy = 1;
				// Ask map for neighbours (based on variable pathfinder settings)
				int tileX1 = nextIndex % this.map.width;
				int tileY1 = nextIndex / this.map.width;

				// Check north
				boolean isWalkable = isAreaWalkable(tileX1, tileY1 - 1, sx, sy);
				if (isWalkable) {
					this.neighbours[neighbourCount] = indexOf(tileX1, tileY1 - 1);
					int tileTerrain = this.map.getTileType(tileX1, tileY1 - 1);
					// lastCornered is whatever the last isWalkable call inside isAreaWalkable
					// left, which is the bottom-right tile of the checked area.
					this.neighbourCosts[neighbourCount++] = (tileTerrain != 3) ? (this.lastCornered ? 45 : 1) : 100;
				}

				// Check south
				isWalkable = isAreaWalkable(tileX1, tileY1 + 1, sx, sy);
				if (isWalkable) {
					this.neighbours[neighbourCount] = indexOf(tileX1, tileY1 + 1);
					int tileTerrain = this.map.getTileType(tileX1, tileY1 + 1);
					this.neighbourCosts[neighbourCount++] = (tileTerrain != 4) ? (this.lastCornered ? 45 : 1) : 100;
				}
				// Check west
				isWalkable = isAreaWalkable(tileX1 - 1, tileY1, sx, sy);
				if (isWalkable) {
					this.neighbours[neighbourCount] = indexOf(tileX1 - 1, tileY1);
					int tileTerrain = this.map.getTileType(tileX1 - 1, tileY1);
					this.neighbourCosts[neighbourCount++] = (tileTerrain != 2) ? (this.lastCornered ? 45 : 1) : 100;
				}
				// Check east
				isWalkable = isAreaWalkable(tileX1 + 1, tileY1, sx, sy);
				if (isWalkable) {
					this.neighbours[neighbourCount] = indexOf(tileX1 + 1, tileY1);
					int tileTerrain = this.map.getTileType(tileX1 + 1, tileY1);
					this.neighbourCosts[neighbourCount++] = (tileTerrain != 1) ? (this.lastCornered ? 45 : 1) : 100;
				}

				for (int i = 0; i < neighbourCount; i++) {
					// Get neighbour index
					int neighbourIndex = this.neighbours[i];
					// Get new cost
					int neighbourCost = currentCost + this.neighbourCosts[i];
					// Push to heap we have found a better route
					if (this.costs[neighbourIndex] > neighbourCost) {
						this.costs[neighbourIndex] = neighbourCost;
						pushOpen(neighbourIndex);
						this.parents[neighbourIndex] = nextIndex;
						sortOpen();
					}
				}
			}

		}

		// Restore diagonal setting
		this.useDiagonals = previousDiagonalSetting;
		this.pathLength = 0;

		// Assemble path if possible
		if (foundTarget) {
			this.currentDirection = 0;
			buildPath(currentIndex);
			return true;
		}

		return false;
	}

	public final boolean findPathInArea(int startX, int startY, int unit, int range) {
		// Reset
		reset();

		// Determine start and end indices (from tile coordinates)
		int startIndex = this.startIndex = indexOf(startX, startY);

		// Init algorithm
		this.costs[startIndex] = 0;
		// The heuristic is the Manhattan distance to the nearest other active unit, which pulls
		// the search toward units.
		this.heuristics[startIndex] = distanceToUnit(startX, startY, unit);
		pushOpen(startIndex);

		// Main search loop
		int currentIndex = -1;
		int bestCost = Integer.MAX_VALUE;
		boolean found = false;

		while (this.openCount > 0) {
			// Retrieve next cell from open list
			int nextIndex = popOpen();

			// Check if we've reached the target (based on distance to position)
			int currentCost = this.costs[nextIndex];

			// Stop here if we reached this unit radius
			int currentX = nextIndex % this.map.width;
			int currentY = nextIndex / this.map.width;
			if (this.map.isInLineWithUnit(currentX, currentY, unit, this.units, range)) {
				if (currentCost < bestCost) {
					currentIndex = nextIndex;
					bestCost = currentCost;
					found = true;
				}
			}

			// Stop here if found
			if (!found) {
				// Get all neighbours
				int neighbourCount = collectNeighbours(nextIndex);
				for (int i = 0; i < neighbourCount; i++) {
					// Get neighbour index
					int neighbourIndex = this.neighbours[i];
					// Get new cost
					int neighbourCost = currentCost + this.neighbourCosts[i];
					// Push to heap we have found a better route
					if (this.costs[neighbourIndex] > neighbourCost) {
						this.costs[neighbourIndex] = neighbourCost;
						int cx = neighbourIndex % this.map.width;
						int cy = neighbourIndex / this.map.width;
						this.heuristics[neighbourIndex] = distanceToUnit(cx, cy, unit);
						pushOpen(neighbourIndex);
						this.parents[neighbourIndex] = nextIndex;
					}
				}
			}

		}

		this.pathLength = 0;

		// Assemble path if possible
		if (found) {
			// Direction 2 is used here, while the other searches use 0.
			this.currentDirection = 2;
			buildPath(currentIndex);
			return true;
		}

		return false;
	}

	private int distanceToUnit(int x, int y, int index) {
		int distance = 32767;

		// For each active unit other than the given one
		for (int i = 0; i < this.units.length; i++) {
			if (i == index) {
				continue;
			}
			Cell cell = this.units[i];
			// (..ignore non-active cells)
			if (cell == null || !cell.active) {
				continue;
			}

			// Compare with current smallest distance between this movement cell and the passed tile position
			int cellDistance = Math.abs(x - (cell.posX >> 12)) + Math.abs(y - (cell.posY >> 12));
			if (cellDistance < distance) {
				distance = cellDistance;
			}
		}

		return distance;
	}

	private void buildPath(int lastIndex) {
		// Reserve the destination cell for this unit
		if (this.blockedCells != null) {
			// The destination is reserved before the path is built, so later searches by other
			// units treat it as blocked.
			this.blockedCells[this.ignoredUnit] = lastIndex;
		}

		// push the final destination that we've already inspected
		int i = this.path.length - 1;
		int curr = lastIndex;

		this.path[i--] = curr;
		this.pathLength = 1;

		// compute the path:
		while (curr != this.startIndex) {
			curr = this.parents[curr];
			this.path[i--] = curr;
			this.pathLength++;
		}

		// make the path convenient by shifting the array down to cover the unused allocation:
		i++;

		// After the copy, path[0..pathLength) runs from the found cell back to startIndex.
		System.arraycopy(this.path, i, this.path, 0, this.pathLength);
	}

	public final int getPathLength() {
		return this.pathLength;
	}

	public final void copyPath(GridPathFinder p) {
		// Copies only the used prefix. This finder's path array must hold at least p.pathLength
		// entries.
		System.arraycopy(p.path, 0, this.path, 0, p.pathLength);
		this.pathLength = p.pathLength;
		this.currentDirection = p.currentDirection;
	}

}
