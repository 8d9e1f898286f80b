-- Schema and seed of the app's database. DataBaseHelper runs it once, when the database file
-- does not exist yet. Statements end with ';' and no text below may hold one of its own.
-- Column names are fixed by DataBaseAdapter, Ammo, Crosshair and ReticlePack.

-- Loadouts. initialVelocity in ft/s, zeroRange in yards, gFactor is the drag model (1 = G1).
CREATE TABLE ammo (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    gunName TEXT,
    ammoName TEXT,
    initialVelocity INTEGER NOT NULL DEFAULT 2500,
    ballisticCoefficient REAL NOT NULL DEFAULT 0.35,
    suppressBallistics INTEGER NOT NULL DEFAULT 0,
    zeroRange INTEGER NOT NULL DEFAULT 100,
    gFactor INTEGER NOT NULL DEFAULT 1,
    xOffset REAL NOT NULL DEFAULT 0,
    yOffset REAL NOT NULL DEFAULT 0,
    xOffsetTherm REAL NOT NULL DEFAULT 0,
    yOffsetTherm REAL NOT NULL DEFAULT 0
);

-- Reticles. iapPack is the reticlePack code of the pack the crosshair belongs to. The image is
-- assets/crosshairs/<imageName with '-' as '_'>_2x.png.
CREATE TABLE crosshairs (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    zoom INTEGER NOT NULL DEFAULT 1,
    isFree INTEGER NOT NULL DEFAULT 0,
    imageName TEXT,
    iapPack TEXT
);

-- Reticle packs. reticlePack is the code kept in the purchase preferences (BillingUtils
-- ProductsMap values); a pack costing 0 is owned by everyone. The image is
-- assets/reticlePacks/<reticlePack>.png.
CREATE TABLE reticlepacks (
    packId INTEGER PRIMARY KEY AUTOINCREMENT,
    reticlePack TEXT,
    packName TEXT,
    packDetail TEXT,
    packCost REAL NOT NULL DEFAULT 0
);

-- Recorded videos and the camera that made them ("Regular" or "Seek").
CREATE TABLE files (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    filename TEXT,
    filetype TEXT
);

INSERT INTO ammo (_id, gunName, ammoName, initialVelocity, ballisticCoefficient, suppressBallistics, zeroRange, gFactor, xOffset, yOffset, xOffsetTherm, yOffsetTherm)
    VALUES (1, 'Bolt Rifle', '7.62x51 168gr HPBT', 2700, 0.462, 0, 100, 1, 0, 0, 0, 0);
INSERT INTO ammo (_id, gunName, ammoName, initialVelocity, ballisticCoefficient, suppressBallistics, zeroRange, gFactor, xOffset, yOffset, xOffsetTherm, yOffsetTherm)
    VALUES (2, 'Carbine', '5.56x45 55gr FMJ', 3200, 0.243, 0, 100, 1, 0, 0, 0, 0);

INSERT INTO reticlepacks (packId, reticlePack, packName, packDetail, packCost)
    VALUES (1, 'STARTER', 'Starter Pack', 'Four basic reticles that come with the app.', 0);
INSERT INTO reticlepacks (packId, reticlePack, packName, packDetail, packCost)
    VALUES (2, 'RP201401_2', 'Tactical Pack', 'Post and ladder reticles for quick range estimates.', 1.99);
INSERT INTO reticlepacks (packId, reticlePack, packName, packDetail, packCost)
    VALUES (3, 'RP201402_3', 'Hunting Pack', 'Ring and chevron reticles for fast target pickup.', 2.99);

INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (1, 'Tactical Cross', 1, 0, 'tactical-cross', 'RP201401_2');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (2, 'Ranging Ladder', 1, 0, 'ranging-ladder', 'RP201401_2');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (3, 'Heavy Post', 1, 0, 'heavy-post', 'RP201401_2');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (4, 'Open Post', 1, 0, 'open-post', 'RP201401_2');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (5, 'Hunter Ring', 1, 0, 'hunter-ring', 'RP201402_3');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (6, 'Chevron', 1, 0, 'chevron', 'RP201402_3');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (7, 'Triangle Tip', 1, 0, 'triangle-tip', 'RP201402_3');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (8, 'Horseshoe', 1, 0, 'horseshoe', 'RP201402_3');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (9, 'Fine Duplex', 1, 1, 'fine-duplex', 'STARTER');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (10, 'Circle Dot', 1, 1, 'circle-dot', 'STARTER');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (11, 'Mil Dot', 1, 1, 'mil-dot', 'STARTER');
INSERT INTO crosshairs (_id, name, zoom, isFree, imageName, iapPack) VALUES (12, 'Classic Cross', 1, 1, 'classic-cross', 'STARTER');
