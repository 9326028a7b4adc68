"""Puts each AAR's classes on Maven's class path and prepares its res/ for Debian's aapt 10.

Reads the dependency tree (argv[1]), the local repository (argv[2]) and an output folder (argv[3]).
For every artifact whose POM packages an AAR: merges classes.jar and libs/*.jar into <repo>/.../<a>-<v>.jar,
unpacks res/ into <out>/<a>/res with the rewrites aapt 10 needs, and prints "<res dir> <package>" lines."""
import os, re, shutil, subprocess, sys, zipfile

tree, repo, out = sys.argv[1:4]
coords = set()
for line in open(tree):
    m = re.search(r"([\w.\-]+):([\w.\-]+):(?:aar|jar):([\w.\-]+):\w+", line)
    if m:
        coords.add(m.groups())

aars = []
for g, a, v in sorted(coords):
    base = os.path.join(repo, *g.split("."), a, v, f"{a}-{v}")
    try:
        pom = open(base + ".pom").read()
    except OSError:
        continue
    if "<packaging>aar</packaging>" in pom:
        aars.append((g, a, v, base))

missing = [x for x in aars if not os.path.exists(x[3] + ".aar")]
# One POM holds one version of an artifact: a second version goes into the next batch.
batches = []
for g, a, v, _ in missing:
    batch = next((b for b in batches if (g, a) not in {(x[0], x[1]) for x in b}), None)
    if batch is None:
        batch = []
        batches.append(batch)
    batch.append((g, a, v))
for batch in batches:
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
                   f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in batch)
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                '<artifactId>aars</artifactId><version>1</version><repositories><repository><id>google</id>'
                '<url>https://maven.google.com</url></repository></repositories>'
                f'<dependencies>{deps}</dependencies></project>')
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(out, "pom.xml"), "-Dmaven.ext.class.path=",
                    f"-Dmaven.repo.local={repo}", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                   check=True, stdout=sys.stderr)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    return text


for g, a, v, base in aars:
    jar = base + ".jar"
    with zipfile.ZipFile(base + ".aar") as aar:
        names = aar.namelist()
        if not os.path.exists(jar) or os.path.getmtime(jar) < os.path.getmtime(base + ".aar"):
            seen = set()
            with zipfile.ZipFile(jar + ".tmp", "w") as dst:
                for inner in [n for n in names if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]:
                    with zipfile.ZipFile(aar.open(inner)) as src:
                        for e in src.infolist():
                            if e.filename not in seen and not e.is_dir():
                                seen.add(e.filename)
                                dst.writestr(e, src.read(e))
            os.replace(jar + ".tmp", jar)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        manifest = aar.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        dest = os.path.join(out, f"{g}_{a}")
        shutil.rmtree(dest, ignore_errors=True)
        for n in res:
            folder = n.split("/")[1]
            api = re.search(r"-v(\d+)$", folder)
            if api and int(api.group(1)) >= 30:
                continue
            data = aar.read(n)
            if n.endswith(".xml"):
                text = fix_values(data.decode())
                if "/layout" in n:
                    text = re.sub(r'="@id/', '="@+id/', text)
                data = text.encode()
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        print(os.path.join(dest, "res"), package)
